/* Stand-in for AMap (not served by any registry here): only the members this app calls. */
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/** Draws nothing. Its map reports onMapLoaded on the looper pass after the view is first attached. */
public class MapView extends FrameLayout {
    private final AMap map = new AMap(this);
    private boolean loadPosted;
    private float downX, downY;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AMap getMap() {
        return map;
    }

    /**
     * Empty, as are onResume, onPause and onSaveInstanceState, whereas the real MapView creates,
     * resumes and pauses its map rendering in these methods and saves the map's state into
     * outState.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    /** Stops location updates and the pending load report. */
    public void onDestroy() {
        map.destroy();
    }

    /** A finger's press and lift: the map takes them as a tap or, when it moved, a drag. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            map.touched(downX, downY, event.getX(), event.getY());
        }
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!loadPosted) {
            loadPosted = true;
            // Posted so the first layout pass, which follows attachment, has given the view its size.
            post(new Runnable() {
                @Override
                public void run() {
                    map.notifyMapLoaded();
                }
            });
        }
    }
}
