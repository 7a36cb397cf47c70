/* Stand-in for RxVolley's BitmapCore (not served by any registry here): only the members this app calls. */
package com.kymjs.core.bitmap.client;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/** Image loading handed on to Glide; Glide keeps its own memory cache, so none is kept here. */
public class BitmapCore {

    /**
     * Always null here, unlike RxVolley's BitmapCore, which looks the url up in its memory cache,
     * so a caller never gets a cached bitmap this way.
     */
    public static Bitmap getMemoryBitmap(String url) {
        return null;
    }

    public static void setViewImage(View view, Bitmap bitmap) {
        if (view instanceof ImageView) ((ImageView) view).setImageBitmap(bitmap);
    }

    public static class Builder {
        private View view;
        private String url;
        private int loadResId;
        private int errorResId;

        public Builder view(View view) {
            this.view = view;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder loadResId(int loadResId) {
            this.loadResId = loadResId;
            return this;
        }

        public Builder errorResId(int errorResId) {
            this.errorResId = errorResId;
            return this;
        }

        /** A null view or one that is no ImageView is left alone. */
        public void doTask() {
            if (!(view instanceof ImageView)) return;
            Glide.with(view.getContext()).load(url).placeholder(loadResId).error(errorResId).into((ImageView) view);
        }
    }
}
