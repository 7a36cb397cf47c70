/* Stand-in for AMap (not served by any registry here): only the members this app calls. */
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    /**
     * The zoom range here is fixed at 3 to 20 for every update, whereas AMap clamps to the map's
     * own limits, which an app can change with setMinZoomLevel and setMaxZoomLevel.
     */
    static final float MIN_ZOOM = 3f;
    static final float MAX_ZOOM = 20f;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate zoomIn() {
        return zoomBy(1f);
    }

    public static CameraUpdate zoomOut() {
        return zoomBy(-1f);
    }

    private static CameraUpdate zoomBy(final float amount) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int viewWidth, int viewHeight) {
                return new CameraPosition(current.target, clampZoom(current.zoom + amount), current.tilt, current.bearing);
            }
        };
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int viewWidth, int viewHeight) {
                return new CameraPosition(current.target, clampZoom(zoom), current.tilt, current.bearing);
            }
        };
    }

    /** Moves the centre, keeping zoom, tilt and bearing. */
    public static CameraUpdate changeLatLng(final LatLng target) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int viewWidth, int viewHeight) {
                return new CameraPosition(target, current.zoom, current.tilt, current.bearing);
            }
        };
    }

    /**
     * Centres on the middle of the bounds, and when the view has a size, zooms so the bounds fit
     * inside it less padding on each side.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int viewWidth, int viewHeight) {
                LatLng centre = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                        (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
                float zoom = current.zoom;
                double width = Projection.worldX(bounds.northeast.longitude, 256) - Projection.worldX(bounds.southwest.longitude, 256);
                double height = Projection.worldY(bounds.southwest.latitude, 256) - Projection.worldY(bounds.northeast.latitude, 256);
                double roomX = viewWidth - 2.0 * padding;
                double roomY = viewHeight - 2.0 * padding;
                if (roomX > 0 && roomY > 0 && (width > 0 || height > 0)) {
                    double fit = Math.min(width > 0 ? roomX / width : Double.MAX_VALUE,
                            height > 0 ? roomY / height : Double.MAX_VALUE);
                    zoom = clampZoom((float) (Math.log(fit) / Math.log(2)));
                }
                return new CameraPosition(centre, zoom, current.tilt, current.bearing);
            }
        };
    }

    static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
