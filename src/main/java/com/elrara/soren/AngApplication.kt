/*
 * Initializes MMKV before any component reads storage, and publishes a Firebase Analytics instance
 * that the activities log events to.
 */
package com.elrara.soren

import android.app.Application
import com.google.firebase.analytics.FirebaseAnalytics
import com.tencent.mmkv.MMKV

class AngApplication : Application() {

    companion object {
        /**
         * Set in onCreate, so it can only be read after the Application has started.
         */
        lateinit var analytics: FirebaseAnalytics
    }

    override fun onCreate() {
        super.onCreate()
        MMKV.initialize(this)
        analytics = FirebaseAnalytics.getInstance(this)
    }
}
