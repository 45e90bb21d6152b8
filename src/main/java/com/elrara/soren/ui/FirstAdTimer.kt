/*
 * Times out the wait for the first ad and raises the progress bar on each tick. An interruption
 * stops it and shows retry. If time runs out before the ad is handled, it marks the ad handled and
 * failed through the shared refs, then calls the failure handler.
 */
package com.elrara.soren.ui

import android.os.CountDownTimer
import kotlin.jvm.internal.Ref

class FirstAdTimer(
    private val firstTimeout: Long,
    private val activity: SplashActivity,
    private val firstAdHandled: Ref.BooleanRef,
    private val firstAdFailed: Ref.BooleanRef
) : CountDownTimer(firstTimeout, SplashActivity.AD_TIMEOUT_STEP) {
    override fun onTick(millisUntilFinished: Long) {
        if (activity.shouldInterrupt()) {
            cancel()
            activity.showRetryButton()
            return
        }
        if (!firstAdHandled.element) {
            // Progress moves up from 60 while waiting, never past 70
            val elapsed = firstTimeout - millisUntilFinished
            // At half the timeout this is 60 + 10 = 70, so the cap below holds the bar there for
            // the second half.
            val targetProgress = 60 + ((elapsed.toFloat() / firstTimeout.toFloat()) * 20).toInt()
            // Progress only rises and never moves back.
            if (targetProgress > activity.binding.progressBar.progress) {
                activity.binding.progressBar.progress =
                    targetProgress.coerceAtMost(70)
            }
        }
    }

    override fun onFinish() {
        if (activity.shouldInterrupt()) {
            activity.showRetryButton()
            return
        }
        if (!activity.isActivityDestroyed && !firstAdHandled.element) {
            firstAdHandled.element = true
            firstAdFailed.element = true
            activity.handleFirstAdFailure()
        }
    }
}
