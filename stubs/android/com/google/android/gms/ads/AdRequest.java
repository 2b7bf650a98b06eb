// Stand-in for Google Mobile Ads (play-services-ads), which cannot load an ad here: only the members the app calls.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
