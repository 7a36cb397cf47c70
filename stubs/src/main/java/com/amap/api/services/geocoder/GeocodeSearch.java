/* Stand-in for AMap (not served by any registry here): only the members this app calls. */
package com.amap.api.services.geocoder;

/** The app only implements the listener; it never runs a search. */
public class GeocodeSearch {
    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }
}
