/* Stand-in for AMap (not served by any registry here): only the members this app calls. */
package com.amap.api.maps.model;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.animation.Interpolator;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.animation.Animation;
import com.amap.api.maps.model.animation.TranslateAnimation;

import java.util.ArrayList;
import java.util.Collection;

public final class Marker {
    private static final long FRAME_MS = 16;

    private final AMap map;
    private final Collection<Marker> owner;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LatLng position;
    /** Set by setPositionByPixels: the marker then stays on this screen pixel while the camera moves. */
    private Point pixel;
    private BitmapDescriptor icon;
    private final String title;
    private Object object;
    private boolean draggable;
    private boolean removed;
    private Animation animation;
    private Runnable animationStep;

    /** Made by AMap.addMarker; owner is the map's list of live markers. */
    public Marker(AMap map, MarkerOptions options, Collection<Marker> owner) {
        this.map = map;
        this.owner = owner;
        this.position = options.getPosition();
        this.icon = options.getIcon();
        this.title = options.getTitle();
        this.draggable = options.isDraggable();
    }

    public LatLng getPosition() {
        if (pixel != null) {
            return map.getProjection().fromScreenLocation(new Point(pixel));
        }
        return position;
    }

    public void setPosition(LatLng position) {
        this.pixel = null;
        this.position = position;
    }

    public void setPositionByPixels(int x, int y) {
        this.pixel = new Point(x, y);
    }

    public String getTitle() {
        return title;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public ArrayList<BitmapDescriptor> getIcons() {
        ArrayList<BitmapDescriptor> icons = new ArrayList<>();
        if (icon != null) {
            icons.add(icon);
        }
        return icons;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    /** Drawing order means nothing without a renderer. */
    public void setToTop() {
    }

    public void setAnimation(Animation animation) {
        this.animation = animation;
    }

    /**
     * Runs a TranslateAnimation in frames on the main looper: at each frame the marker sits at
     * start + (target - start) * interpolation(elapsed / duration). A pixel-fixed marker stays
     * pixel-fixed, moving in screen pixels.
     */
    public void startAnimation() {
        stopAnimation();
        // Only a TranslateAnimation moves the marker. An alpha, scale, rotate or set animation,
        // which the real Marker plays, does nothing here, and no animation listener is told when
        // an animation starts or ends.
        if (!(animation instanceof TranslateAnimation) || removed) {
            return;
        }
        final LatLng target = ((TranslateAnimation) animation).getTarget();
        final LatLng start = getPosition();
        if (target == null || start == null) {
            return;
        }
        final long duration = Math.max(0, animation.getDuration());
        final Interpolator interpolator = animation.getInterpolator();
        final long startTime = SystemClock.uptimeMillis();
        final boolean byPixels = pixel != null;
        final Point startPixel = byPixels ? new Point(pixel) : null;
        final Point targetPixel = byPixels ? map.getProjection().toScreenLocation(target) : null;
        animationStep = new Runnable() {
            @Override
            public void run() {
                float fraction = duration == 0 ? 1f
                        : Math.min(1f, (SystemClock.uptimeMillis() - startTime) / (float) duration);
                float share = interpolator == null ? fraction : interpolator.getInterpolation(fraction);
                if (byPixels) {
                    pixel = new Point(Math.round(startPixel.x + (targetPixel.x - startPixel.x) * share),
                            Math.round(startPixel.y + (targetPixel.y - startPixel.y) * share));
                } else {
                    position = new LatLng(start.latitude + (target.latitude - start.latitude) * share,
                            start.longitude + (target.longitude - start.longitude) * share);
                }
                if (fraction < 1f) {
                    handler.postDelayed(this, FRAME_MS);
                } else {
                    animationStep = null;
                }
            }
        };
        animationStep.run();
    }

    private void stopAnimation() {
        if (animationStep != null) {
            handler.removeCallbacks(animationStep);
            animationStep = null;
        }
    }

    public void remove() {
        stopAnimation();
        removed = true;
        owner.remove(this);
    }

    public boolean isRemoved() {
        return removed;
    }
}
