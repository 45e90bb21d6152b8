// Stand-in for Google Mobile Ads (not served): a rewarded ad that loads unless the unit id is blank and grants 1 "reward" on show;
// a test clears rewardOnShow for a user who closes the ad before the reward.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
    public static volatile boolean rewardOnShow = true;
    private volatile FullScreenContentCallback callback;

    private RewardedAd() {}

    /**
     * Makes no ad request, so any non-blank id loads, unlike the Mobile Ads SDK, which fetches an
     * ad over the network.
     */
    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback cb) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.trim().isEmpty()) {
                cb.onAdFailedToLoad(new LoadAdError(3, "No fill", "com.google.android.gms.ads"));
            } else {
                cb.onAdLoaded(new RewardedAd());
            }
        });
    }

    public FullScreenContentCallback getFullScreenContentCallback() { return callback; }
    public void setFullScreenContentCallback(FullScreenContentCallback cb) { callback = cb; }

    /**
     * Displays nothing and fires every callback at once, unlike the SDK's full-screen ad.
     */
    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            FullScreenContentCallback c;
            if ((c = callback) != null) c.onAdShowedFullScreenContent();
            if ((c = callback) != null) c.onAdImpression();
            if (listener != null && rewardOnShow) listener.onUserEarnedReward(new RewardItem() {
                public int getAmount() { return 1; }
                public String getType() { return "reward"; }
            });
            if ((c = callback) != null) c.onAdDismissedFullScreenContent();
        });
    }
}
