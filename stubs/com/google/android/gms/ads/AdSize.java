// Stand-in for the Google Mobile Ads SDK, which is not served here: only what AdMobService calls.
package com.google.android.gms.ads;

/** An ad's size in dp. */
public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    final int widthDp;
    final int heightDp;

    public AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }
}
