/* Stand-in for RxVolley's OkHttp stack (not served by any registry here): only the members this app calls. */
package com.kymjs.okhttp3;

import okhttp3.OkHttpClient;

public class OkHttpStack {
    public final OkHttpClient client;

    public OkHttpStack(OkHttpClient client) {
        this.client = client;
    }
}
