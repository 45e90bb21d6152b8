/*
 * Passes a success or failure to the shared completion tracker as a single boolean; the failure
 * message is dropped.
 */
package com.elrara.soren.ui

import com.elrara.soren.ui.SplashActivity.AdPreparationCallback
import com.elrara.soren.ui.SplashActivity.ServerLoadCompletionTracker

class LoadServersCallbackFirst(private val completionTracker: ServerLoadCompletionTracker) :
    AdPreparationCallback {
    override fun onSuccess() {
        completionTracker.markCompleted(true)
    }

    override fun onFailure(error: String?) {
        completionTracker.markCompleted(false)
    }
}
