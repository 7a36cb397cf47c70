/* Stand-in for AMap (not served by any registry here): only the members this app calls. */
package com.amap.api.maps.model.animation;

import android.view.animation.Interpolator;

public abstract class Animation {
    private long duration = 250;
    private Interpolator interpolator;

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public long getDuration() {
        return duration;
    }

    /** Null means linear. */
    public Interpolator getInterpolator() {
        return interpolator;
    }
}
