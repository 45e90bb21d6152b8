package com.elrara.soren.ui

import android.os.Handler
import android.os.Looper

// Used by setupAdServer() in SplashActivity

internal class AdServerSetupCallback(
    private val activity: SplashActivity,
    private val callback: SplashActivity.AdPreparationCallback
) : SplashActivity.AdPreparationCallback {
    /**
     * Success is deferred twice: the server list reloads 300 ms later, then progress 40 and the
     * wrapped success follow another 300 ms after that.
     */
    override fun onSuccess() {
        // Reload server list after a short delay
        Handler(Looper.getMainLooper()).postDelayed({
            activity.mainViewModel.reloadServerList()
            // Report success after another short delay
            Handler(Looper.getMainLooper()).postDelayed({
                activity.updateProgress(40)
                callback.onSuccess()
            }, 300)
        }, 300)
    }

    /**
     * Failure fills progress to 100, forwards the error, then moves on past the ad step.
     */
    override fun onFailure(error: String?) {
        activity.updateProgress(100)
        callback.onFailure(error)
        activity.proceedAfterAd()
    }
}
