/* Stand-in for the JPush SDK (not served by any registry here): only the members this app calls. */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Keeps the push switch and the alias in the app's SharedPreferences; no push service runs. A
 * custom message reaches the app as a broadcast with action ACTION_MESSAGE_RECEIVED and the
 * extras EXTRA_MESSAGE (body), EXTRA_EXTRA (JSON) and EXTRA_TITLE, sent to the app's receiver.
 */
public class JPushInterface {

    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String EXTRA_TITLE = "cn.jpush.android.TITLE";

    private static final String TAG = "JPushInterface";
    private static final String PREFS = "jpush_standin";
    private static final String KEY_STOPPED = "stopped";
    private static final String KEY_ALIAS = "alias";

    private static boolean sDebug;

    /** true logs every call. */
    public static void setDebugMode(boolean debug) {
        sDebug = debug;
    }

    public static void init(Context context) {
        // Only logs, whereas the real SDK's init starts the push service and registers the device.
        log("init, push " + (isPushStopped(context) ? "stopped" : "on"));
    }

    public static void stopPush(Context context) {
        prefs(context).edit().putBoolean(KEY_STOPPED, true).apply();
        log("stopPush");
    }

    public static void resumePush(Context context) {
        prefs(context).edit().putBoolean(KEY_STOPPED, false).apply();
        log("resumePush");
    }

    public static boolean isPushStopped(Context context) {
        return prefs(context).getBoolean(KEY_STOPPED, false);
    }

    /** sequence only tags the call in the log. */
    public static void setAlias(Context context, int sequence, String alias) {
        // Only stored locally, whereas the real SDK sends the alias to the JPush server and
        // reports the outcome later; no result is reported here.
        prefs(context).edit().putString(KEY_ALIAS, alias).apply();
        log("setAlias #" + sequence + ": " + alias);
    }

    public static void deleteAlias(Context context, int sequence) {
        prefs(context).edit().remove(KEY_ALIAS).apply();
        log("deleteAlias #" + sequence);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void log(String message) {
        if (sDebug) Log.d(TAG, message);
    }
}
