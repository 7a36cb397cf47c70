/*
 * Reads and writes the app's default SharedPreferences, taking the Context from whichever activity
 * AppManager reports as current. When there is none, writes are dropped and reads return the
 * default value, so every call here depends on an activity being present.
 */
package cn.calnovo.ty.util

import android.preference.PreferenceManager
import cn.calnovo.ty.AppManager

class SharePreUtil {
    companion object {
        /**
         * apply() writes to disk asynchronously, and reads see the new value at once.
         */
        fun putString(key: String, value: String) {
            var edit = AppManager.getAppManager().currentActivity()?.let {
                PreferenceManager.getDefaultSharedPreferences(it).edit()
            }
            edit?.putString(key, value)?.apply()
        }

        fun getString(key: String): String {
            // A key that is missing reads as "".
            return AppManager.getAppManager().currentActivity()?.let { PreferenceManager.getDefaultSharedPreferences(it).getString(key, "") } ?: ""
        }

        fun getString(key: String, defValue: String): String {
            return AppManager.getAppManager().currentActivity()?.let { PreferenceManager.getDefaultSharedPreferences(it).getString(key, defValue) } ?: defValue
        }

        fun putBoolean(key: String, value: Boolean) {
            var edit = AppManager.getAppManager().currentActivity()?.let {
                PreferenceManager.getDefaultSharedPreferences(it).edit()
            }
            edit?.putBoolean(key, value)?.apply()
        }

        fun getBoolean(key: String): Boolean {
            return AppManager.getAppManager().currentActivity()?.let { PreferenceManager.getDefaultSharedPreferences(it).getBoolean(key, false) } ?: false
        }

    }

}
