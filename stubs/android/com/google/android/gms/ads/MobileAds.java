// Stand-in for Google Mobile Ads (play-services-ads), which cannot load an ad here: only the members the app calls.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}
