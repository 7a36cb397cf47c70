/*
 * Base for activities. On create, each activity locks to portrait, turns the status bar
 * translucent and registers with AppManager. It unregisters on destroy. After a layout is set, an
 * optional back view is hooked to onBackPressed. Subclasses must call setContentView before
 * setAppTitle or setAppRight, since both look up title-bar views in the current layout.
 */
package cn.calnovo.ty.support

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import cn.calnovo.ty.AppManager
import cn.calnovo.ty.R

import com.qmuiteam.qmui.util.QMUIStatusBarHelper

abstract class BaseActivity : AppCompatActivity() {

    lateinit var mContext: Context

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mContext = this
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        QMUIStatusBarHelper.translucent(this)
        AppManager.getAppManager().addActivity(this)
    }

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        val tvAppBack = findViewById<TextView>(R.id.tvAppBack)
        // The lookup gives null when the layout has no tvAppBack, and then nothing is wired.
        tvAppBack?.setOnClickListener { onBackPressed() }
    }

    override fun onDestroy() {
        super.onDestroy()
        AppManager.getAppManager().removeActivity(this)
    }

    fun setAppTitle(title: String) {
        findViewById<TextView>(R.id.tvAppTitle)?.text = title
    }

    fun setAppRight(name: String, onClickListener: View.OnClickListener) {
        val tvAppRight = findViewById<TextView>(R.id.tvAppRight)
        // The layout must contain tvAppRight. An empty name hides the view but still sets its text
        // and listener.
        if (TextUtils.isEmpty(name)) {
            tvAppRight.visibility = View.GONE
        } else {
            tvAppRight.visibility = View.VISIBLE
        }
        tvAppRight.text = name
        tvAppRight.setOnClickListener(onClickListener)
    }
}
