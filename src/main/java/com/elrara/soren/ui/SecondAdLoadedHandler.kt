/*
 * Handles a loaded second interstitial. Unless interrupted or already finished, it claims the
 * shared finished flag and stops the ad timer. It then stores the ad, sets the loaded flag and
 * fills the progress bar. It may proceed, and finally fires and clears the one-shot loaded
 * listener.
 */
package com.elrara.soren.ui

import com.google.android.gms.ads.interstitial.InterstitialAd
import com.elrara.soren.AdManager
import com.elrara.soren.utils.FileManager
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

class SecondAdLoadedHandler(
    private val activity: SplashActivity,
    private val finished: Ref.BooleanRef,
    private val interstitialAd: InterstitialAd,
    private val shouldProceed: Boolean
) {
    suspend fun run() {
        if (activity.shouldInterrupt()) {
            activity.currentAdTimer?.cancel()
            activity.showRetryButton()
            return
        }
        if (activity.isActivityDestroyed || finished.element) return
        // The flag is set before any delay, so the timer's onFinish cannot also complete the flow.
        finished.element = true
        activity.currentAdTimer?.cancel()
        // Short pause before each step
        delay(50L)
        AdManager.interstitialAd2 = interstitialAd
        delay(50L)
        FileManager.set("isSecondAdLoaded", true)
        delay(50L)
        activity.binding.progressBar.progress = 100
        delay(50L)
        if (shouldProceed) activity.proceedAfterAd()
        delay(50L)
        AdManager.onSecondAdLoaded?.invoke()
        AdManager.onSecondAdLoaded = null
    }
}
