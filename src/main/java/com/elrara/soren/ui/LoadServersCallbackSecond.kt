/*
 * Marks the shared completion tracker with true on success and false on failure, discarding the
 * error text the callback receives.
 */
package com.elrara.soren.ui

import com.elrara.soren.ui.SplashActivity.AdPreparationCallback
import com.elrara.soren.ui.SplashActivity.ServerLoadCompletionTracker

class LoadServersCallbackSecond(private val completionTracker: ServerLoadCompletionTracker) :
    AdPreparationCallback {
    override fun onSuccess() {
        completionTracker.markCompleted(true)
    }

    override fun onFailure(error: String?) {
        completionTracker.markCompleted(false)
    }
}
