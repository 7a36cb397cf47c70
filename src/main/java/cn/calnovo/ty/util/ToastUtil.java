/*
 * Shows toasts through one shared Toast instance, so a new message replaces the text of the
 * current toast instead of stacking another.
 */
package cn.calnovo.ty.util;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import cn.calnovo.ty.AppManager;

public class ToastUtil {
    private static Toast mToast;

    public static void init(Context context) {
        mToast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
    }
    /**
     * Without init, the first toast is built on AppManager's current activity, and if there is
     * none the message is dropped. Later calls reuse that toast and update its duration and text.
     */
    private static void makeText(CharSequence msg, int duration) {
        if (mToast == null) {
            Activity currentActivity = AppManager.getAppManager().currentActivity();
            if (currentActivity == null){
                return;
            }
            mToast = Toast.makeText(currentActivity, msg, duration);
        }else{
            mToast.setDuration(duration);
            mToast.setText(msg);
        }
        mToast.show();
    }

    public static void showLong(CharSequence msg) {
        makeText(msg, Toast.LENGTH_LONG);
    }

    public static void showShort(CharSequence msg) {
        makeText(msg, Toast.LENGTH_SHORT);
    }
}
