// Stand-in for SimpleCropView, which no registry serves: only the members the app calls.
package com.isseiaoki.simplecropview.callback;

import android.graphics.Bitmap;
import android.net.Uri;

public interface CropCallback {
    void onSuccess(Bitmap cropped);

    void onError(Throwable e);
}
