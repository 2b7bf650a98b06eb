// Stand-in for SimpleCropView, which no registry serves: only the members the app calls.
package com.isseiaoki.simplecropview.callback;

import android.graphics.Bitmap;
import android.net.Uri;

public interface SaveCallback {
    void onSuccess(Uri outputUri);

    void onError(Throwable e);
}
