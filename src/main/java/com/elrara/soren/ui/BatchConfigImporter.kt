/*
 * Imports configs from the server text into the view model's subscription and hands the result to
 * the callback on the UI thread.
 */
package com.elrara.soren.ui

import android.util.Log
import com.elrara.soren.util.AngConfigManager

class BatchConfigImporter(
    private val server: String,
    private val activity: SplashActivity,
    private val callback: SplashActivity.AdPreparationCallback
) {
    fun run() {
        try {
            val count = AngConfigManager.importBatchConfig(server, activity.mainViewModel.subscriptionId, true)
            activity.runOnUiThread {
                // Zero imported configs is reported as a failure, not as an empty success.
                if (count > 0) callback.onSuccess() else callback.onFailure("No configs imported")
            }
        } catch (t: Exception) {
            Log.e("SplashActivity", "Error importing batch config", t)
            activity.runOnUiThread {
                callback.onFailure(t.message)
            }
        }
    }
}
