/*
 * Listens, from onCreate to onDestroy, to local broadcasts whose action is the package name. A
 * broadcast counts only if its flags equal MainService.NETWORK_PROVIDER and it carries a session
 * extra, which maps to true only for "opened". distinctUntilChanged drops repeats, so report runs
 * once per change. report stores the value in MainPref.networkStatus and sends it with the stored
 * token and id through setStatus on an io thread, logging the answer or the error.
 */
package com.ixdetra.gruzolot

import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder

import com.cantrowitz.rxbroadcast.RxBroadcast
import com.ixdetra.gruzolot.restapi.ApiModule
import com.ixdetra.gruzolot.restapi.QueryStatusChangedParams

import org.slf4j.LoggerFactory

import ru.rallerel.gelios.tracker.core.MainService

import rx.schedulers.Schedulers
import rx.subscriptions.Subscriptions

/**
 * Runs with the tracker: follows the tracking core's "session" reports, keeps
 * MainPref.networkStatus and reports each change of the unit's status to the API; stopping reports
 * it off.
 */
class NotifyService : Service() {
    private val logger = LoggerFactory.getLogger(NotifyService::class.java.simpleName)
    private var subscription = Subscriptions.empty()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The first session report always passes distinctUntilChanged, even when it is false.
        subscription = RxBroadcast.fromLocalBroadcast(this, IntentFilter(packageName))
                .filter { intent -> intent.flags == MainService.NETWORK_PROVIDER && intent.hasExtra("session") }
                .map { intent -> intent.getStringExtra("session") == "opened" }
                .distinctUntilChanged()
                .subscribe({ opened -> report(opened) }, { e -> logger.error(e.message) })
    }

    override fun onDestroy() {
        subscription.unsubscribe()
        // Sent after unsubscribing, so this final false cannot be followed by a report from a late
        // broadcast.
        report(false)
        super.onDestroy()
    }

    private fun report(opened: Boolean) {
        MainPref.networkStatus = opened
        // The request's subscription is not kept, so the request is not cancelled when the service
        // is destroyed.
        ApiModule.getInstance().api.setStatus(MainPref.token, QueryStatusChangedParams(MainPref.id, opened))
                .subscribeOn(Schedulers.io())
                .subscribe({ answer -> logger.debug("status $opened: $answer") }, { e -> logger.error("status $opened: ${e.message}") })
    }
}
