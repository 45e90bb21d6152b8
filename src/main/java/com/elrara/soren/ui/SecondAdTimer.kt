/*
 * Times out the wait for the second ad, pushing progress from 80 toward 100 on each tick. It stops
 * once the activity is destroyed or the shared finished flag is set, and shows retry on
 * interruption. On expiry it claims the flag, fills the bar and stops the VPN. It may then
 * proceed, and it records the ad as not loaded and clears the loaded listener.
 */
package com.elrara.soren.ui

import android.os.CountDownTimer
import com.elrara.soren.AdManager
import com.elrara.soren.utils.FileManager
import kotlin.jvm.internal.Ref

class SecondAdTimer(
    private val totalTime: Long,
    private val activity: SplashActivity,
    private val finished: Ref.BooleanRef,
    private val shouldProceed: Boolean
) : CountDownTimer(totalTime, SplashActivity.AD_TIMEOUT_STEP) {
    override fun onTick(millisUntilFinished: Long) {
        if (activity.isActivityDestroyed || finished.element) {
            cancel()
            return
        }
        if (activity.shouldInterrupt()) {
            cancel()
            activity.showRetryButton()
            return
        }
        if (finished.element) return
        // Progress moves up from 80 while waiting, never past 100
        val elapsed = totalTime - millisUntilFinished
        // At three quarters of totalTime this gives 80 + 15 = 95.
        val targetProgress = 80 + ((elapsed.toFloat() / totalTime.toFloat()) * 20).toInt()
        if (targetProgress > activity.binding.progressBar.progress) {
            activity.binding.progressBar.progress =
                targetProgress.coerceAtMost(100)
        }
    }

    override fun onFinish() {
        if (activity.isActivityDestroyed || finished.element) return
        if (activity.shouldInterrupt()) {
            activity.showRetryButton()
            return
        }
        finished.element = true
        activity.binding.progressBar.progress = 100
        activity.stopVPN(activity)
        if (shouldProceed) activity.proceedAfterAd()
        FileManager.set("isSecondAdLoaded", false)
        AdManager.onSecondAdLoaded = null
    }
}
