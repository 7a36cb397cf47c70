/* Stand-in for QMUI's QMUIResHelper (not served by any registry here): only the members this app calls. */
package com.qmuiteam.qmui.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

public class QMUIResHelper {

    /**
     * The colour the context's theme gives attr (a colour value or a colour resource). When the
     * theme does not set it, the value in the app's QMUI_Dialog style is used, and failing that
     * black.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                return value.data;
            }
            if (value.resourceId != 0) {
                return ContextCompat.getColor(context, value.resourceId);
            }
        }
        int style = context.getResources().getIdentifier("QMUI_Dialog", "style", context.getPackageName());
        if (style != 0) {
            TypedArray array = context.obtainStyledAttributes(style, new int[]{attr});
            try {
                return array.getColor(0, Color.BLACK);
            } finally {
                array.recycle();
            }
        }
        return Color.BLACK;
    }
}
