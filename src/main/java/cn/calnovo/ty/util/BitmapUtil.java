/*
 * Bitmap helpers that turn off-screen views into images and keep pictures within a size cap.
 * getBitmapFromUri decodes in two passes: the first reads only the bounds, the second decodes at a
 * power-of-two sample size. It finishes with doCompressImage, which CameraListener also calls
 * directly on camera pictures before they are uploaded.
 */
package cn.calnovo.ty.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtil {

    /**
     * Pictures are reduced until neither side is longer than this many pixels.
     */
    private static final int MAX_SIDE = 1024;

    /**
     * Draws a view that is not on screen (e.g. an inflated marker layout) at its wrap-content size.
     * A view that measures 0 in either direction is drawn 1 pixel wide or high there.
     */
    public static Bitmap convertViewToBitmap(View view) {
        // UNSPECIFIED lets the view take the size it wants instead of a limit set by a parent.
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        int width = Math.max(1, view.getMeasuredWidth());
        int height = Math.max(1, view.getMeasuredHeight());
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Scales the picture down, keeping its proportions, so neither side is longer than MAX_SIDE;
     * a picture already that small is returned as it is.
     */
    public static Bitmap doCompressImage(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int longest = Math.max(width, height);
        if (longest <= MAX_SIDE) {
            return bitmap;
        }
        // Example: a 4000×3000 picture gives a scale of 0.256, so it becomes 1024×768.
        float scale = (float) MAX_SIDE / longest;
        // Passing true turns on filtering, which smooths the scaled-down result.
        return Bitmap.createScaledBitmap(bitmap,
                Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)),
                true);
    }

    /**
     * Decodes the picture at uri, subsampled while it is more than twice MAX_SIDE, then reduced
     * by doCompressImage. Null if the content cannot be decoded.
     */
    public static Bitmap getBitmapFromUri(Context context, Uri uri) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        int sampleSize = 1;
        // Trace for a 5000×4000 picture: 5000/2 = 2500 is at least 1024, so the sample becomes 2;
        // 5000/4 = 1250 is still at least 1024, so it becomes 4; 5000/8 = 625 is below 1024, so
        // the loop stops. Sample 4 decodes about 1250×1000, which doCompressImage then scales to
        // 1024×819. If the bounds cannot be read they stay at -1, and the sample stays 1.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= MAX_SIDE) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap;
        // The stream is opened again because the bounds pass used up the first one.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        return bitmap == null ? null : doCompressImage(bitmap);
    }
}
