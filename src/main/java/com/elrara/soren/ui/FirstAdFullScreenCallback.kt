/*
 * Reacts to the first full-screen splash ad and decides where the splash flow goes next. The
 * handled reference is passed in by the caller. Dismissal and show-failure each act only while it
 * is false and the activity is not destroyed, and whichever arrives first sets it. When isBcAd is
 * set, the flow moves on to a second ad. Otherwise the VPN is stopped and proceedAfterAd runs. The
 * static adClicked flag is set on a click and cleared on a dismissal that gets past the stop
 * check.
 */
package com.elrara.soren.ui

import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.elrara.soren.AdManager
import com.elrara.soren.AngApplication
import com.elrara.soren.utils.FileManager
import kotlin.jvm.internal.Ref

// Used by setupFirstAdCallbacks() in SplashActivity

internal class FirstAdFullScreenCallback(
    private val handled: Ref.BooleanRef,
    private val activity: SplashActivity,
    private val isBcAd: Boolean
) : FullScreenContentCallback() {
    override fun onAdDismissedFullScreenContent() {
        if (!handled.element && !activity.isActivityDestroyed) {
            // Setting handled before any branch means a later duplicate dismissal or failure
            // report does nothing, even after the early retry return.
            handled.element = true
            // When the activity is flagged to stop, the retry button replaces any navigation and
            // adClicked keeps its value.
            if (SplashActivity.isNeedToStop) {
                activity.showRetryButton()
                return
            }
            SplashActivity.adClicked = false
            try {
                // The stored theme counter rises by one on each handled dismissal, for example
                // from 2 to 3.
                FileManager.set("theme", FileManager.getInt("theme") + 1)
                if (isBcAd) {
                    // With no second ad cached yet it is loaded with (true, false). The failure
                    // path below passes (true, true) instead.
                    if (AdManager.interstitialAd2 == null) {
                        activity.loadSecondAd(true, false)
                    } else {
                        // Second ad already available, proceed to next screen
                        activity.proceedAfterAd()
                    }
                } else {
                    activity.stopVPN(activity)
                    activity.proceedAfterAd()
                }
            } catch (e: Exception) {
                // Any exception while moving on still falls back to proceedAfterAd, so the splash
                // flow keeps going.
                Log.e("SplashActivity", "Error in onAdDismissedFullScreenContent", e)
                activity.proceedAfterAd()
            }
        }
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        AngApplication.analytics.logEvent("ad_sp_failed_show", null)
        // Unlike the work below, the analytics event above is logged on every failure report, even
        // when handled is already true.
        if (!handled.element && !activity.isActivityDestroyed) {
            handled.element = true
            if (SplashActivity.isNeedToStop) {
                activity.showRetryButton()
                return
            }
            try {
                if (isBcAd) {
                    // On a failed show the second ad is always requested, without checking whether
                    // one is already cached.
                    activity.loadSecondAd(true, true)
                } else {
                    activity.stopVPN(activity)
                    activity.proceedAfterAd()
                }
            } catch (e: Exception) {
                Log.e("SplashActivity", "Error in onAdFailedToShowFullScreenContent", e)
                activity.proceedAfterAd()
            }
        }
    }

    override fun onAdShowedFullScreenContent() {
        AngApplication.analytics.logEvent("ad_sp_showed", null)
    }

    override fun onAdClicked() {
        SplashActivity.adClicked = true
    }
}
