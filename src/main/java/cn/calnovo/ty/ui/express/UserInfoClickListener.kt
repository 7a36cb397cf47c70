/*
 * Opens the navigation drawer and refreshes its header from the server in the background. Because
 * setUserInfo runs in onFinish, the header is redrawn even when the request fails, using the
 * values UserUtil already held.
 */
package cn.calnovo.ty.ui.express

import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.RecyclerView
import android.view.View

import cn.calnovo.ty.R
import cn.calnovo.ty.common.ApiService
import cn.calnovo.ty.util.UserUtil

class UserInfoClickListener(private val activity: MainActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        // The drawer opens at once without waiting for the request. The header is refreshed from
        // UserUtil when the request finishes.
        ApiService.userInfo(object : ApiService.Companion.PostHttpCallback(false) {

            override fun onSuccess(any: Any?) {
                UserUtil.setUserInfo(any as Map<String, Any>)
            }

            override fun onFinish() {
                super.onFinish()
                activity.setUserInfo()
            }
        })
        activity.findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(activity.findViewById<RecyclerView>(R.id.navigationView))
    }

}
