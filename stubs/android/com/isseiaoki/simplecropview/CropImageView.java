// Stand-in for SimpleCropView, which no registry serves: only the members the app calls.
// It loads the image at a Uri and crops it for real: a frame of the custom ratio, centred, at the
// initial scale of the largest such frame, with the output capped at the maximum size.
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.LoadCallback;
import com.isseiaoki.simplecropview.callback.SaveCallback;

import java.io.InputStream;
import java.io.OutputStream;

public class CropImageView extends ImageView {
    public enum ShowMode { SHOW_ALWAYS, SHOW_ON_TOUCH }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint framePaint = new Paint();
    private Bitmap source;
    private int outputMaxWidth;
    private int outputMaxHeight;
    private float initialFrameScale = 1f;
    private int ratioX = 1;
    private int ratioY = 1;
    private int handleColor;
    private int guideColor;
    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
    private ShowMode handleShowMode = ShowMode.SHOW_ALWAYS;
    private ShowMode guideShowMode = ShowMode.SHOW_ALWAYS;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(4f);
    }

    public void setOutputMaxSize(int maxWidth, int maxHeight) {
        outputMaxWidth = maxWidth;
        outputMaxHeight = maxHeight;
    }

    public float getInitialFrameScale() {
        return initialFrameScale;
    }

    public void setInitialFrameScale(float scale) {
        initialFrameScale = scale;
    }

    public void setCustomRatio(int ratioX, int ratioY) {
        this.ratioX = ratioX;
        this.ratioY = ratioY;
    }

    public void setFrameColor(int color) {
        framePaint.setColor(color);
    }

    public void setHandleColor(int color) {
        handleColor = color;
    }

    public void setGuideColor(int color) {
        guideColor = color;
    }

    public Bitmap.CompressFormat getCompressFormat() {
        return compressFormat;
    }

    public void setCompressFormat(Bitmap.CompressFormat format) {
        compressFormat = format;
    }

    public ShowMode getHandleShowMode() {
        return handleShowMode;
    }

    public void setHandleShowMode(ShowMode mode) {
        handleShowMode = mode;
    }

    public ShowMode getGuideShowMode() {
        return guideShowMode;
    }

    public void setGuideShowMode(ShowMode mode) {
        guideShowMode = mode;
    }

    public void startLoad(Uri uri, LoadCallback callback) {
        handler.post(() -> {
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap == null) throw new IllegalArgumentException("not an image: " + uri);
                source = bitmap;
                setImageBitmap(bitmap);
                callback.onSuccess();
            } catch (Exception e) {
                callback.onError(e);
            }
        });
    }

    /** The frame in the source image's pixels. */
    private RectF frame() {
        float w = source.getWidth(), h = source.getHeight();
        float fw = Math.min(w, h * ratioX / ratioY) * initialFrameScale;
        float fh = fw * ratioY / ratioX;
        return new RectF((w - fw) / 2, (h - fh) / 2, (w + fw) / 2, (h + fh) / 2);
    }

    public void startCrop(Uri saveUri, CropCallback cropCallback, SaveCallback saveCallback) {
        handler.post(() -> {
            if (source == null) {
                cropCallback.onError(new IllegalStateException("no image loaded"));
                return;
            }
            // The crop always uses the centred frame from frame(). This view takes no touch input,
            // so the user can't drag or resize the frame before cropping, unlike the library.
            RectF f = frame();
            Bitmap cropped = Bitmap.createBitmap(source, Math.round(f.left), Math.round(f.top),
                    Math.round(f.width()), Math.round(f.height()));
            float scale = Math.min(1f, Math.min(outputMaxWidth > 0 ? (float) outputMaxWidth / cropped.getWidth() : 1f,
                    outputMaxHeight > 0 ? (float) outputMaxHeight / cropped.getHeight() : 1f));
            if (scale < 1f) {
                cropped = Bitmap.createScaledBitmap(cropped, Math.round(cropped.getWidth() * scale),
                        Math.round(cropped.getHeight() * scale), true);
            }
            cropCallback.onSuccess(cropped);
            if (saveUri != null) {
                try (OutputStream out = getContext().getContentResolver().openOutputStream(saveUri)) {
                    cropped.compress(compressFormat, 100, out);
                    saveCallback.onSuccess(saveUri);
                } catch (Exception e) {
                    saveCallback.onError(e);
                }
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (source == null) return;
        RectF f = frame();
        getImageMatrix().mapRect(f);
        f.offset(getPaddingLeft(), getPaddingTop());
        // Only the frame outline is drawn, never handles or guides. The handle and guide colors
        // and both show modes are stored but change nothing on screen, unlike the library, which
        // draws handles and guides.
        canvas.drawRect(f, framePaint);
    }
}
