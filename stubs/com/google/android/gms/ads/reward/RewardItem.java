// Stand-in for the Google Mobile Ads SDK, which is not served here: only what AdMobService calls.
package com.google.android.gms.ads.reward;

/** What a watched video earns; nobody reads its contents. */
public class RewardItem {
}
