// Stand-in for Fabric, Crashlytics and Answers, which no registry serves: only the members the app calls. Answers logs each event.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
