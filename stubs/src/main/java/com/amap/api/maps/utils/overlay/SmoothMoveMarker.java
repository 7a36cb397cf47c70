/* Stand-in for AMap (not served by any registry here): only the members this app calls. */
package com.amap.api.maps.utils.overlay;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A marker that moves along points at constant speed over the total duration, stepping on the
 * main looper.
 */
public class SmoothMoveMarker {
    private static final long STEP_MS = 50;

    private final AMap map;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<LatLng> points = new ArrayList<>();
    private BitmapDescriptor descriptor;
    private int totalDurationSeconds = 10;
    private Marker marker;
    private Runnable step;

    public SmoothMoveMarker(AMap map) {
        this.map = map;
    }

    public void setDescriptor(BitmapDescriptor descriptor) {
        this.descriptor = descriptor;
        if (marker != null) {
            marker.setIcon(descriptor);
        }
    }

    /** Puts the marker on the first point. */
    public void setPoints(List<LatLng> points) {
        stopMove();
        this.points.clear();
        this.points.addAll(points);
        if (this.points.isEmpty()) {
            return;
        }
        if (marker == null) {
            marker = map.addMarker(new MarkerOptions().position(this.points.get(0)).icon(descriptor));
        } else {
            marker.setPosition(this.points.get(0));
        }
    }

    /** In seconds. */
    public void setTotalDuration(int seconds) {
        totalDurationSeconds = seconds;
    }

    public Marker getMarker() {
        return marker;
    }

    public void startSmoothMove() {
        stopMove();
        if (marker == null || points.size() < 2) {
            return;
        }
        final List<LatLng> path = new ArrayList<>(points);
        final double[] along = new double[path.size()];
        for (int i = 1; i < path.size(); i++) {
            along[i] = along[i - 1] + AMapUtils.calculateLineDistance(path.get(i - 1), path.get(i));
        }
        final long durationMs = Math.max(0, totalDurationSeconds * 1000L);
        final long startTime = SystemClock.uptimeMillis();
        step = new Runnable() {
            @Override
            public void run() {
                double fraction = durationMs == 0 ? 1
                        : Math.min(1, (SystemClock.uptimeMillis() - startTime) / (double) durationMs);
                // Only the position changes here, whereas AMap's SmoothMoveMarker also turns the
                // marker to face along the current segment.
                marker.setPosition(pointAt(path, along, fraction * along[along.length - 1]));
                if (fraction < 1) {
                    handler.postDelayed(this, STEP_MS);
                } else {
                    step = null;
                }
            }
        };
        step.run();
    }

    public void stopMove() {
        if (step != null) {
            handler.removeCallbacks(step);
            step = null;
        }
    }

    private static LatLng pointAt(List<LatLng> path, double[] along, double distance) {
        for (int i = 1; i < path.size(); i++) {
            if (distance <= along[i]) {
                double length = along[i] - along[i - 1];
                double t = length == 0 ? 1 : (distance - along[i - 1]) / length;
                LatLng a = path.get(i - 1);
                LatLng b = path.get(i);
                return new LatLng(a.latitude + t * (b.latitude - a.latitude), a.longitude + t * (b.longitude - a.longitude));
            }
        }
        return path.get(path.size() - 1);
    }
}
