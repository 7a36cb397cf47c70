/*
 * Starts WebActivity from the given activity and passes the URL to it as the "webUrl" extra.
 */
package cn.calnovo.ty.util

import android.app.Activity
import android.content.Intent
import cn.calnovo.ty.ui.WebActivity

class UiHelper {
    companion object {
        fun openWeb(activity: Activity, webUrl: String) {
            val intent = Intent(activity, WebActivity::class.java)
            intent.putExtra("webUrl", webUrl)
            activity.startActivity(intent)
        }

    }
}
