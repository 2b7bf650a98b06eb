// Stand-in for Google Mobile Ads (play-services-ads), which cannot load an ad here: only the members the app calls.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
