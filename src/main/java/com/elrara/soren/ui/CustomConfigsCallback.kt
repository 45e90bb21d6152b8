/*
 * Turns the outcome of the custom config import into one completed flag on the shared tracker,
 * dropping any failure message.
 */
package com.elrara.soren.ui

import com.elrara.soren.ui.SplashActivity.AdPreparationCallback
import com.elrara.soren.ui.SplashActivity.ServerLoadCompletionTracker

class CustomConfigsCallback(private val tracker: ServerLoadCompletionTracker) : AdPreparationCallback {
    override fun onSuccess() {
        tracker.markCompleted(true)
    }

    override fun onFailure(error: String?) {
        tracker.markCompleted(false)
    }
}
