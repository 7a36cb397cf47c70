/* Stand-in for AMap (not served by any registry here): only the members this app calls. */
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the camera and the overlays in memory. Camera changes apply at once and report
 * onCameraChange then onCameraChangeFinish. With my-location enabled, fixes come from Android's
 * LocationManager (GPS and network providers).
 */
public final class AMap {
    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection = new Projection(this);
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(39.90923, 116.397428), 10f, 0f, 0f);
    private MyLocationStyle myLocationStyle = new MyLocationStyle();
    private boolean myLocationEnabled;
    private Location myLocation;
    private boolean destroyed;

    private OnMapLoadedListener onMapLoadedListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;
    private OnCameraChangeListener onCameraChangeListener;
    private OnMyLocationChangeListener onMyLocationChangeListener;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliverLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    AMap(MapView view) {
        this.view = view;
    }

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return projection;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        changeCamera(update);
    }

    /** No animation: the camera jumps to its end position. */
    public void animateCamera(CameraUpdate update) {
        changeCamera(update);
    }

    private void changeCamera(CameraUpdate update) {
        cameraPosition = update.apply(cameraPosition, viewWidth(), viewHeight());
        OnCameraChangeListener listener = onCameraChangeListener;
        if (listener != null) {
            // Each listener method is called exactly once, even for animateCamera, whereas the
            // real map calls onCameraChange many times while the camera moves.
            listener.onCameraChange(cameraPosition);
            listener.onCameraChangeFinish(cameraPosition);
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options, markers);
        markers.add(marker);
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, polygons);
        polygons.add(polygon);
        return polygon;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    /** The markers not yet removed, oldest first. */
    public List<Marker> getMapScreenMarkers() {
        // Every marker that has not been removed is returned, including those outside the view,
        // whereas the real method returns only the markers visible on screen.
        return new ArrayList<>(markers);
    }

    /** Stand-in only (for tests): the polygons not yet removed, oldest first. */
    public List<Polygon> getPolygons() {
        return new ArrayList<>(polygons);
    }

    /** Stand-in only (for tests): the polylines not yet removed, oldest first. */
    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public void clear() {
        for (Marker marker : new ArrayList<>(markers)) {
            marker.remove();
        }
        polygons.clear();
        polylines.clear();
    }

    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        onMapLoadedListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        onMyLocationChangeListener = listener;
    }

    public MyLocationStyle getMyLocationStyle() {
        return myLocationStyle;
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled || destroyed) {
            return;
        }
        myLocationEnabled = enabled;
        if (enabled) {
            startLocation();
        } else {
            stopLocation();
        }
    }

    /** The latest fix delivered, or null. */
    public Location getMyLocation() {
        return myLocation;
    }

    private void startLocation() {
        LocationManager manager = locationManager();
        if (manager == null) {
            return;
        }
        List<String> providers = manager.getAllProviders();
        Location last = null;
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (!providers.contains(provider)) {
                continue;
            }
            try {
                manager.requestLocationUpdates(provider, myLocationStyle.getInterval(), 0f, locationListener,
                        Looper.getMainLooper());
                Location known = manager.getLastKnownLocation(provider);
                if (known != null && (last == null || known.getTime() > last.getTime())) {
                    last = known;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // No location permission or provider: the map simply gets no fixes from it.
            }
        }
        if (last != null) {
            final Location lastKnown = last;
            // Posted, as a real first fix arrives after setMyLocationEnabled has returned.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    deliverLocation(lastKnown);
                }
            });
        }
    }

    private void stopLocation() {
        handler.removeCallbacksAndMessages(null);
        LocationManager manager = locationManager();
        if (manager != null) {
            manager.removeUpdates(locationListener);
        }
    }

    private LocationManager locationManager() {
        return (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private void deliverLocation(Location location) {
        if (!myLocationEnabled || destroyed) {
            return;
        }
        myLocation = location;
        if (onMyLocationChangeListener != null) {
            onMyLocationChangeListener.onMyLocationChange(location);
        }
    }

    /**
     * A drag of more than 8 px pans the camera so the pressed point follows the finger. A tap
     * goes to the newest marker drawn within 24 px of it (while its listener answers false, to the
     * next), else to the map.
     */
    void touched(float x0, float y0, float x1, float y1) {
        // Only one-finger taps and drags are handled here, whereas the real map also zooms on a
        // pinch or a double tap, and rotates and tilts the camera by gesture.
        if (Math.hypot(x1 - x0, y1 - y0) > 8) {
            Point centre = new Point(Math.round(viewWidth() / 2f - (x1 - x0)), Math.round(viewHeight() / 2f - (y1 - y0)));
            changeCamera(CameraUpdateFactory.changeLatLng(projection.fromScreenLocation(centre)));
            return;
        }
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            Point p = projection.toScreenLocation(marker.getPosition());
            if (onMarkerClickListener != null && Math.hypot(p.x - x1, p.y - y1) <= 24
                    && onMarkerClickListener.onMarkerClick(marker)) {
                return;
            }
        }
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(projection.fromScreenLocation(new Point(Math.round(x1), Math.round(y1))));
        }
    }

    int viewWidth() {
        return view.getWidth();
    }

    int viewHeight() {
        return view.getHeight();
    }

    void notifyMapLoaded() {
        if (!destroyed && onMapLoadedListener != null) {
            onMapLoadedListener.onMapLoaded();
        }
    }

    void destroy() {
        if (myLocationEnabled) {
            stopLocation();
        }
        destroyed = true;
    }
}
