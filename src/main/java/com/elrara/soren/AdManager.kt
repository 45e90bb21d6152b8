/*
 * A process-wide slot for one interstitial and a listener. MainActivity.showSecondAd shows the ad,
 * then empties the slot.
 */
package com.elrara.soren

import com.google.android.gms.ads.interstitial.InterstitialAd

/**
 * Holds the second splash interstitial until the main screen shows it.
 */
object AdManager {
    var interstitialAd2: InterstitialAd? = null
    var onSecondAdLoaded: (() -> Unit)? = null
}
