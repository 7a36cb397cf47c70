/*
 * Handles the sign-in button: it asks the server to sign in, marks the button as done, then
 * reloads the user's profile to refresh the stored info and the score label. The two text views
 * are passed in rather than looked up, so the listener works with whichever views the caller owns.
 */
package cn.calnovo.ty.ui.express

import android.view.View
import android.widget.TextView

import cn.calnovo.ty.common.ApiService
import cn.calnovo.ty.util.DataUtil
import cn.calnovo.ty.util.UserUtil

class SignClickListener(
        private val tvSign: TextView,
        private val tvIntegral: TextView
) : View.OnClickListener {

    override fun onClick(v: View) {
        ApiService.signin(object : ApiService.Companion.PostHttpCallback() {

            override fun onSuccess(any: Any?) {
                tvSign.text = "已签到"
                // Removing the listener stops a second sign-in from this view after success.
                tvSign.setOnClickListener(null)
                // The score changes after sign-in, so user info is fetched again to show the new
                // value.
                ApiService.userInfo(object : ApiService.Companion.PostHttpCallback(false) {

                    override fun onSuccess(any: Any?) {
                        val result = any as Map<String, Any>
                        // The whole profile is stored, not just the score, so later reads from
                        // UserUtil see the new values.
                        UserUtil.setUserInfo(result)
                        tvIntegral.text = "我的积分：${DataUtil.getString(result["score"])}"
                    }
                })
            }
        })
    }

}
