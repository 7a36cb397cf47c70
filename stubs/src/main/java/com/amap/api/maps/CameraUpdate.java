/* Stand-in for AMap (not served by any registry here): only the members this app calls. */
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

/** A change of camera, applied to the current one by moveCamera/animateCamera. */
public abstract class CameraUpdate {
    CameraUpdate() {
    }

    abstract CameraPosition apply(CameraPosition current, int viewWidth, int viewHeight);
}
