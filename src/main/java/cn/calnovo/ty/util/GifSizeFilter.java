/*
 * A Matisse selection filter: accept is asked about each picked item and returns false to refuse
 * it. For a GIF it reads the content twice. The first pass decodes only the header bounds to check
 * the dimensions. The second counts bytes and stops as soon as the count passes maxSize, so a very
 * large file is never read to its end.
 */
package cn.calnovo.ty.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.zhihu.matisse.filter.Filter;

import java.io.IOException;
import java.io.InputStream;

/**
 * Refuses GIFs smaller than minWidth x minHeight pixels or larger than maxSize bytes, and GIFs
 * that cannot be read; every other picture passes.
 */
public class GifSizeFilter extends Filter {

    private final int mMinWidth;
    private final int mMinHeight;
    /**
     * Maximum size in bytes, compared with the counted stream length; a GIF of exactly mMaxSize
     * bytes passes.
     */
    private final int mMaxSize;

    public GifSizeFilter(int minWidth, int minHeight, int maxSize) {
        mMinWidth = minWidth;
        mMinHeight = minHeight;
        mMaxSize = maxSize;
    }

    @Override
    public boolean accept(Context context, Uri uri) {
        // The type comes from the ContentResolver; an unknown (null) type is treated as not a GIF
        // and passes.
        if (!"image/gif".equals(context.getContentResolver().getType(uri))) {
            return true;
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return false;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds only: outWidth and outHeight are filled without allocating the frame, and an
            // unreadable header leaves them at -1, which fails any non-negative minimum.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            if (options.outWidth < mMinWidth || options.outHeight < mMinHeight) {
                return false;
            }
        } catch (IOException e) {
            return false;
        }
        // A second stream, because the bounds decode has already consumed part of the first. E.g.
        // with maxSize 5 MB, reading stops at the first 8 KB chunk that pushes the count over it.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            long size = 0;
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) {
                size += n;
                if (size > mMaxSize) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
