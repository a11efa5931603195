// Stand-in for the Google Mobile Ads SDK, which is not served here: only what AdMobService calls.
package com.google.android.gms.ads;

/** A request for an ad; the stand-in needs nothing in it. */
public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
