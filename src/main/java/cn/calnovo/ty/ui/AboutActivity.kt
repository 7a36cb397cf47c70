/*
 * Shows the about screen: after the base activity's setup it inflates the layout, sets the title
 * and writes "V" followed by the app's version into tvVersion.
 */
package cn.calnovo.ty.ui

import android.os.Bundle
import cn.calnovo.ty.R
import cn.calnovo.ty.support.BaseActivity
import com.qmuiteam.qmui.util.QMUIPackageHelper
import kotlinx.android.synthetic.main.activity_about.*

class AboutActivity:BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        setAppTitle("关于我们")
        tvVersion.text="V"+QMUIPackageHelper.getAppVersion(application)
    }
}
