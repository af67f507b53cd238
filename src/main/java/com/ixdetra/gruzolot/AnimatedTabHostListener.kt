package com.ixdetra.gruzolot

import android.support.v7.app.ActionBar
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.TabHost

/**
 * Slides the new tab's content in from the side it comes from and makes the tab's name, the
 * content description of its content view, the action bar's title.
 */
class AnimatedTabHostListener(private val tabHost: TabHost, private val actionBar: ActionBar?) : TabHost.OnTabChangeListener {
    private var currentTab = tabHost.currentTab

    override fun onTabChanged(tabId: String) {
        val view = tabHost.currentView ?: return
        val from = if (tabHost.currentTab > currentTab) 1f else -1f
        val slide = TranslateAnimation(Animation.RELATIVE_TO_PARENT, from, Animation.RELATIVE_TO_PARENT, 0f,
                Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f)
        slide.duration = 300
        view.startAnimation(slide)
        currentTab = tabHost.currentTab
        actionBar?.title = view.contentDescription
    }
}
