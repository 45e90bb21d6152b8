/*
 * Clears the activity's in-progress request flag, then shows the retry button.
 */
package com.elrara.soren.ui

class ResetProcessingAndShowRetry(private val activity: SplashActivity) {
    fun run() {
        activity.isProcessingRequest.set(false)
        activity.showRetryButton()
    }
}
