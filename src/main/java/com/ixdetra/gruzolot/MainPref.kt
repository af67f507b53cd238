/*
 * Each property is delegated to pref, which reads the default SharedPreferences afresh on every
 * access. The lambda supplies a value only while the key is absent, so a default is never stored
 * until it is set. init must run first, because context is lateinit and every read and write goes
 * through it.
 */
package com.ixdetra.gruzolot

import android.content.Context
import android.content.SharedPreferences
import android.location.LocationManager
import android.preference.PreferenceManager

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

import ru.rallerel.gelios.tracker.core.MainService

/**
 * The app's state and settings, kept in its default SharedPreferences so that they last across
 * starts. The servers default to resources that point at this machine.
 */
object MainPref {
    private lateinit var context: Context
    /**
     * This is a getter rather than a stored field, so nothing touches the prefs before init.
     */
    private val prefs: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(context)

    fun init(context: Context) {
        // The application context is kept, so this object holds no activity.
        this.context = context.applicationContext
    }

    var switchService by pref("switchService") { false }
    var switchBlackBox by pref("switchBlackBox") { false }
    var networkStatus by pref("networkStatus") { false }
    var uniqueId by pref("uniqueId") { "" }
    var token by pref("token") { "" }
    var id by pref("id") { "" }
    var host by pref("host") { context.getString(R.string.default_host) }
    var port by pref("port") { context.resources.getInteger(R.integer.default_port) }
    /** Whole seconds between fixes, read by LocationProvider; 0 lets it choose them itself. */
    var interval by pref(MainService.GPS_UPDATE_INTERVAL) { 0 }
    var provider by pref("provider") { LocationManager.GPS_PROVIDER }
    var apiUrl by pref("apiUrl") { context.getString(R.string.default_api_url) }
    var authUrl by pref("authUrl") { context.getString(R.string.default_auth_url) }

    /**
     * A stored value is read back from prefs.all and cast to T without a check; T is fixed by the
     * type of the default, for example Int for port.
     */
    private fun <T> pref(key: String, default: () -> T) = object : ReadWriteProperty<MainPref, T> {
        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: MainPref, property: KProperty<*>): T =
                if (prefs.contains(key)) prefs.all[key] as T else default()

        override fun setValue(thisRef: MainPref, property: KProperty<*>, value: T) {
            val editor = prefs.edit()
            // These three branches cover the Boolean, Int and String properties declared here.
            when (value) {
                is Boolean -> editor.putBoolean(key, value)
                is Int -> editor.putInt(key, value)
                else -> editor.putString(key, value as String)
            }
            // apply writes to disk in the background, but the in-memory prefs that getValue reads
            // show the new value at once.
            editor.apply()
        }
    }
}
