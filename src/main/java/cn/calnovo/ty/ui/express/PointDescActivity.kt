/*
 * Read-only screen with a fixed title and one text view. The text is whatever ConfigUtil holds
 * when the screen is created, so it shows the last saved config and does not change while the
 * screen is open.
 */
package cn.calnovo.ty.ui.express

import android.os.Bundle
import android.widget.TextView

import cn.calnovo.ty.R
import cn.calnovo.ty.support.BaseActivity
import cn.calnovo.ty.util.ConfigUtil

/**
 * Shows the points description from the app config that StartActivity stores.
 */
class PointDescActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_point_desc)
        setAppTitle("积分说明")
        findViewById<TextView>(R.id.tvPointDesc).text = ConfigUtil.getPointMsg()
    }
}
