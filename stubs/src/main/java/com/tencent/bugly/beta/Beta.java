/* Stand-in for Tencent Bugly's Beta (the served crashreport_upgrade AAR sends reports to its servers at start, which no run here may reach): only the members this app calls. */
package com.tencent.bugly.beta;

import android.util.Log;

/** No upgrade service is reachable, so there is never a newer version to offer. */
public class Beta {

    /** Settings the app makes before Bugly.init; nothing here reads them. */
    public static boolean autoInit = true;
    public static boolean autoCheckUpgrade = true;

    /** isManual and isSilence have no effect: the check finds no upgrade. */
    public static void checkUpgrade(boolean isManual, boolean isSilence) {
        // Only logs, where Bugly's own checkUpgrade asks its server and may show an upgrade
        // dialog.
        Log.d("Beta", "checkUpgrade: no upgrade available (stand-in)");
    }
}
