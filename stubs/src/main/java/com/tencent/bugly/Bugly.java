/* Stand-in for Tencent Bugly (the served crashreport_upgrade AAR sends reports to its servers at start, which no run here may reach): only the members this app calls. */
package com.tencent.bugly;

import android.content.Context;
import android.util.Log;

/** No crash reporting service is reachable: init only logs the call. */
public class Bugly {

    /** debug has no effect. */
    public static void init(Context context, String appId, boolean debug) {
        Log.d("Bugly", "init " + appId + " (stand-in: no reports are sent)");
    }
}
