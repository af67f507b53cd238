/*
 * Runs once per process before any activity or service is created: it binds MainPref to the
 * application, then makes the tracking core's Realm module the default.
 */
package com.ixdetra.gruzolot

import android.app.Application

import io.realm.Realm
import io.realm.RealmConfiguration

import ru.rallerel.gelios.tracker.core.TrackerModule

class GruzolotApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        MainPref.init(this)
        Realm.init(this)
        Realm.setDefaultConfiguration(RealmConfiguration.Builder().modules(TrackerModule()).build())
    }
}
