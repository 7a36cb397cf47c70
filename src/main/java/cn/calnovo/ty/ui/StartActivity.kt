/*
 * Entry screen that fetches the app configuration before it routes. The success handler stores the
 * config map. The finish handler, which runs after success or failure, picks the next activity
 * from the stored login and role state, starts it and closes this screen, so the launcher does not
 * stay on the back stack.
 */
package cn.calnovo.ty.ui

import android.content.Intent
import android.os.Bundle

import cn.calnovo.ty.common.ApiService
import cn.calnovo.ty.support.BaseActivity
import cn.calnovo.ty.ui.express.MainActivity as ExpressMainActivity
import cn.calnovo.ty.ui.outlets.MainActivity
import cn.calnovo.ty.util.ConfigUtil
import cn.calnovo.ty.util.UserUtil

/**
 * Launcher without a layout. It loads the app config, then opens the main screen of the logged-in
 * role, or the login screen, and finishes.
 */
class StartActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Passing false keeps the progress dialog hidden while the config loads.
        ApiService.appconfig(object : ApiService.Companion.PostHttpCallback(false) {

            override fun onSuccess(any: Any?) {
                ConfigUtil.save(any as Map<String, Any>)
            }

            // onFinish also follows a failed request, so the next screen opens either way; the
            // config texts then keep their last stored values.
            override fun onFinish() {
                super.onFinish()
                val next = if (!UserUtil.isLogin()) {
                    LoginActivity::class.java
                } else if (UserUtil.isOutlets()) {
                    // Outlets users get the outlets MainActivity, and any other logged-in user
                    // falls through to the express one below.
                    MainActivity::class.java
                } else {
                    ExpressMainActivity::class.java
                }
                startActivity(Intent(this@StartActivity, next))
                finish()
            }
        })
    }
}
