/*
 * Routes the ad-server preparation result: success hands control to processAdServer, and failure
 * logs the error and continues with proceedAfterAd.
 */
package com.elrara.soren.ui

import android.util.Log

// Used by startAdServer() in SplashActivity

internal class AdServerStartCallback(
    private val activity: SplashActivity
) : SplashActivity.AdPreparationCallback {
    override fun onSuccess() {
        activity.processAdServer()
    }

    override fun onFailure(error: String?) {
        Log.e("SplashActivity", "Ad server setup failed: $error")
        activity.proceedAfterAd()
    }
}
