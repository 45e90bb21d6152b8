/*
 * Connectivity receiver that only ever sets SplashActivity's shared stop flag. A broadcast that
 * reports a live connection leaves the flag as it was.
 */
package com.elrara.soren.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import com.elrara.soren.ui.SplashActivity

/**
 * A lost connection asks the running splash flow to stop; showRetryButton clears the flag.
 */
class NetworkChangeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The extra defaults to false, so broadcasts without it are ignored.
        if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
            SplashActivity.isNeedToStop = true
        }
    }
}
