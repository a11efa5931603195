// Stand-in for the Google Mobile Ads SDK, which is not served here: only what AdMobService calls.
package com.google.android.gms.ads;

/** Told by AdView when its (placeholder) ad has loaded. */
public abstract class AdListener {
    public void onAdLoaded() {
    }
}
