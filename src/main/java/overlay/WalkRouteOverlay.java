/*
 * Converts AMap route results (LatLonPoint) into map coordinates (LatLng) and draws them. The
 * constructor only stores the route, and nothing appears until addToMap. The line and the two
 * markers are kept in fields so removeFromMap can take exactly those objects off the map.
 */
package overlay;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkStep;

import java.util.ArrayList;
import java.util.List;

import cn.calnovo.ty.R;

/**
 * Draws a walking route on the map: one line from start through every step's points to target,
 * a marker at each end.
 */
public class WalkRouteOverlay {

    private static final int LINE_COLOR = 0xFF2E9BF3;
    private static final float LINE_WIDTH = 18f;

    private final AMap aMap;
    private final WalkPath walkPath;
    private final LatLng start;
    private final LatLng target;

    private Polyline polyline;
    private Marker startMarker;
    private Marker endMarker;

    /**
     * context is not needed by this overlay; it is taken so callers pass the screen as usual.
     */
    public WalkRouteOverlay(Context context, AMap aMap, WalkPath walkPath, LatLonPoint start, LatLonPoint target) {
        this.aMap = aMap;
        this.walkPath = walkPath;
        // Converted once here; the same objects end the line and place the markers, so the line
        // and the markers always meet.
        this.start = toLatLng(start);
        this.target = toLatLng(target);
    }

    /**
     * Adds the line and both markers; call removeFromMap first to redraw.
     */
    public void addToMap() {
        List<LatLng> points = new ArrayList<>();
        points.add(start);
        // Points are appended step by step in list order; e.g. two steps of 3 and 4 points give a
        // line of 1 + 3 + 4 + 1 = 9 points.
        for (WalkStep step : walkPath.getSteps()) {
            for (LatLonPoint point : step.getPolyline()) {
                points.add(toLatLng(point));
            }
        }
        points.add(target);
        polyline = aMap.addPolyline(new PolylineOptions().addAll(points).width(LINE_WIDTH).color(LINE_COLOR));
        startMarker = aMap.addMarker(new MarkerOptions().position(start).title("起点")
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.icon_my_location)));
        endMarker = aMap.addMarker(new MarkerOptions().position(target).title("终点")
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.icon_location_marker)));
    }

    /**
     * Removes what addToMap drew; does nothing when nothing is drawn.
     */
    public void removeFromMap() {
        // Each field is nulled after removal, so a repeated call removes nothing twice and
        // addToMap can draw afresh.
        if (polyline != null) {
            polyline.remove();
            polyline = null;
        }
        if (startMarker != null) {
            startMarker.remove();
            startMarker = null;
        }
        if (endMarker != null) {
            endMarker.remove();
            endMarker = null;
        }
    }

    /**
     * Same latitude and longitude; only the type changes, from the route-search library's to the
     * map's.
     */
    private static LatLng toLatLng(LatLonPoint point) {
        return new LatLng(point.getLatitude(), point.getLongitude());
    }
}
