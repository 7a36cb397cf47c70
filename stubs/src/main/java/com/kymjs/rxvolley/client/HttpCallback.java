/* Stand-in for RxVolley (not served by any registry here): only the members this app calls. */
package com.kymjs.rxvolley.client;

/** Request callbacks, all delivered on the main thread: onPreStart, then onSuccess or onFailure, then onFinish. */
public class HttpCallback {
    public void onPreStart() {
    }

    /** The response body of an HTTP 2xx answer. */
    public void onSuccess(String t) {
    }

    /** The HTTP status and message, or -1 and "NoConnection error" when the server cannot be reached. */
    public void onFailure(int errorNo, String strMsg) {
    }

    public void onFinish() {
    }
}
