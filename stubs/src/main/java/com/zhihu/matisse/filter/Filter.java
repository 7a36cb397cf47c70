/* Stand-in for Matisse's Filter (not served by any registry here): only the members this app calls. */
package com.zhihu.matisse.filter;

import android.content.Context;
import android.net.Uri;

/**
 * Decides whether a picked item may be kept. Matisse.obtainResult drops every item a filter of
 * the last request refuses.
 */
public abstract class Filter {

    /** Bytes in a kilobyte, for size limits such as 5 * K * K. */
    public static final int K = 1024;

    /**
     * Matisse's Filter instead declares filter(Context, Item), which returns an IncapableCause.
     */
    public abstract boolean accept(Context context, Uri uri);
}
