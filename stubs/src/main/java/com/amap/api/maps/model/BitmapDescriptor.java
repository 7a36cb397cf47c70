/* Stand-in for AMap (not served by any registry here): only the members this app calls. */
package com.amap.api.maps.model;

import android.graphics.Bitmap;

/** Keeps what the icon was made from: a bitmap, or a resource id (0 when made from a bitmap). */
public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final int resId;

    BitmapDescriptor(Bitmap bitmap, int resId) {
        this.bitmap = bitmap;
        this.resId = resId;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /** Stand-in only (for tests): the resource id given to fromResource, else 0. */
    public int getResId() {
        return resId;
    }
}
