// Stand-in for Google Mobile Ads (not served): an interstitial that loads unless the unit id is blank and shows nothing.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd {
    private final String adUnitId;
    private volatile FullScreenContentCallback callback;

    private InterstitialAd(String adUnitId) { this.adUnitId = adUnitId; }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback cb) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.trim().isEmpty()) {
                cb.onAdFailedToLoad(new LoadAdError(3, "No fill", "com.google.android.gms.ads"));
            } else {
                cb.onAdLoaded(new InterstitialAd(adUnitId));
            }
        });
    }

    public String getAdUnitId() { return adUnitId; }
    public FullScreenContentCallback getFullScreenContentCallback() { return callback; }
    public void setFullScreenContentCallback(FullScreenContentCallback cb) { callback = cb; }

    public void show(Activity activity) {
        // The SDK reports dismissal only when the user closes the ad; here showed, impression and
        // dismissed all follow in one posted task.
        new Handler(Looper.getMainLooper()).post(() -> {
            FullScreenContentCallback c;
            if ((c = callback) != null) c.onAdShowedFullScreenContent();
            if ((c = callback) != null) c.onAdImpression();
            if ((c = callback) != null) c.onAdDismissedFullScreenContent();
        });
    }
}
