/* Stand-in for RxVolley (not served by any registry here): only the members this app calls. */
package com.kymjs.rxvolley.client;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/** Parameters (query for GET, form for POST), files (make a POST multipart) and headers of one request. */
public class HttpParams {
    public final Map<String, String> params = new LinkedHashMap<>();
    public final Map<String, File> files = new LinkedHashMap<>();
    public final Map<String, String> headers = new LinkedHashMap<>();

    public void put(String key, String value) {
        params.put(key, value);
    }

    public void put(String key, File file) {
        files.put(key, file);
    }

    public void putHeaders(String key, String value) {
        headers.put(key, value);
    }
}
