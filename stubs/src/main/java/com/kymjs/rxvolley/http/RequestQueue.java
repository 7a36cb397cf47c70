/* Stand-in for RxVolley (not served by any registry here): only the members this app calls. */
package com.kymjs.rxvolley.http;

import com.kymjs.okhttp3.OkHttpStack;

import java.io.File;

/** Holds the stack whose OkHttpClient runs every request; nothing is cached. */
public class RequestQueue {
    public final OkHttpStack stack;

    private RequestQueue(OkHttpStack stack) {
        this.stack = stack;
    }

    /**
     * cacheDir is ignored in this stub, unlike RxVolley, which keeps its disk cache in that
     * folder.
     */
    public static RequestQueue newRequestQueue(File cacheDir, OkHttpStack stack) {
        return new RequestQueue(stack);
    }
}
