/* Stand-in for RxVolley (not served by any registry here): only the members this app calls. */
package com.kymjs.rxvolley;

import android.os.Handler;
import android.os.Looper;

import com.kymjs.rxvolley.client.HttpCallback;
import com.kymjs.rxvolley.client.HttpParams;
import com.kymjs.rxvolley.http.RequestQueue;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Hands each request on to the OkHttpClient of the queue set by setRequestQueue, on OkHttp's async
 * dispatcher, and posts the callbacks to the main thread.
 */
public class RxVolley {
    private static RequestQueue sRequestQueue;

    public interface Method {
        int GET = 0;
        int POST = 1;
    }

    public static void setRequestQueue(RequestQueue queue) {
        sRequestQueue = queue;
    }

    public static void get(String url, HttpParams params, HttpCallback callback) {
        new Builder().url(url).params(params).callback(callback).doTask();
    }

    public static class Builder {
        private String url;
        private HttpParams params = new HttpParams();
        private int method = Method.GET;
        private int timeout;
        private HttpCallback callback = new HttpCallback();

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder params(HttpParams params) {
            this.params = params;
            return this;
        }

        public Builder httpMethod(int method) {
            this.method = method;
            return this;
        }

        /** In milliseconds, for connect, read and write. */
        public Builder timeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        /** Nothing is cached, so this changes nothing. */
        public Builder shouldCache(boolean shouldCache) {
            return this;
        }

        public Builder callback(HttpCallback callback) {
            this.callback = callback;
            return this;
        }

        public void doTask() {
            // With no queue set by setRequestQueue this line throws NullPointerException, whereas
            // RxVolley builds a default queue on first use.
            OkHttpClient client = sRequestQueue.stack.client;
            if (timeout > 0) {
                client = client.newBuilder().connectTimeout(timeout, TimeUnit.MILLISECONDS)
                        .readTimeout(timeout, TimeUnit.MILLISECONDS).writeTimeout(timeout, TimeUnit.MILLISECONDS).build();
            }
            Request.Builder request = new Request.Builder();
            for (Map.Entry<String, String> h : params.headers.entrySet()) request.header(h.getKey(), h.getValue());
            if (method == Method.POST) {
                request.url(url).post(body());
            } else {
                HttpUrl.Builder query = HttpUrl.get(url).newBuilder();
                for (Map.Entry<String, String> p : params.params.entrySet()) query.addQueryParameter(p.getKey(), p.getValue());
                request.url(query.build());
            }
            final HttpCallback cb = callback;
            final Handler main = new Handler(Looper.getMainLooper());
            if (Looper.myLooper() == Looper.getMainLooper()) cb.onPreStart();
            else main.post(cb::onPreStart);
            client.newCall(request.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    main.post(() -> {
                        cb.onFailure(-1, "NoConnection error");
                        cb.onFinish();
                    });
                }

                @Override
                public void onResponse(Call call, Response response) {
                    final int code = response.code();
                    final String message = response.message();
                    final String text;
                    try (Response r = response) {
                        text = r.body().string();
                    } catch (IOException e) {
                        // A failure while reading the body is reported like an unreachable server,
                        // as -1 and "NoConnection error", even though an HTTP code arrived.
                        onFailure(call, e);
                        return;
                    }
                    main.post(() -> {
                        if (code >= 200 && code < 300) cb.onSuccess(text);
                        else cb.onFailure(code, message);
                        cb.onFinish();
                    });
                }
            });
        }

        private RequestBody body() {
            if (params.files.isEmpty()) {
                FormBody.Builder form = new FormBody.Builder();
                for (Map.Entry<String, String> p : params.params.entrySet()) form.add(p.getKey(), p.getValue());
                return form.build();
            }
            MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> p : params.params.entrySet()) multipart.addFormDataPart(p.getKey(), p.getValue());
            for (Map.Entry<String, File> f : params.files.entrySet()) {
                multipart.addFormDataPart(f.getKey(), f.getValue().getName(),
                        RequestBody.create(MediaType.get("application/octet-stream"), f.getValue()));
            }
            return multipart.build();
        }
    }
}
