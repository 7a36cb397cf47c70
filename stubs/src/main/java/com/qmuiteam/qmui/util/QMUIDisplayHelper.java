/* Stand-in for QMUI's QMUIDisplayHelper (not served by any registry here): only the members this app calls. */
package com.qmuiteam.qmui.util;

import android.content.Context;

public class QMUIDisplayHelper {

    /** dp to whole pixels for the screen's density, rounded. */
    public static int dp2px(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
