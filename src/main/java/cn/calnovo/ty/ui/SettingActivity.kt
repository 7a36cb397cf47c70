/*
 * Settings screen with three tappable rows: log out after a confirmation dialog, open the service
 * agreement web page, and open the About screen. onCreate sets a light status bar, then the layout
 * and title, and only then wires the click listeners, because initEvent looks the rows up by id
 * and needs the content view in place. Logging out clears the user through UserUtil, starts the
 * login screen and then asks AppManager to finish all activities.
 */
package cn.calnovo.ty.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import cn.calnovo.ty.AppManager
import cn.calnovo.ty.R
import cn.calnovo.ty.support.BaseActivity
import cn.calnovo.ty.util.ConfigUtil
import cn.calnovo.ty.util.UiHelper
import cn.calnovo.ty.util.UserUtil
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction

class SettingActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        QMUIStatusBarHelper.setStatusBarLightMode(this)
        setContentView(R.layout.activity_setting)
        setAppTitle("设置")
        initEvent()
    }

    private fun initEvent() {
        findViewById<TextView>(R.id.tvQuit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The dialog is built and shown on each tap of the quit row; its cancel action
                // only dismisses it.
                QMUIDialog.MessageDialogBuilder(this@SettingActivity).setTitle("温馨提示").setMessage("是否退出当前登录？")
                        .addAction("取消", object : QMUIDialogAction.ActionListener {
                            override fun onClick(dialog: QMUIDialog, index: Int) {
                                dialog.dismiss()
                            }
                        })
                        .addAction("确定", object : QMUIDialogAction.ActionListener {
                            override fun onClick(dialog: QMUIDialog, index: Int) {
                                // The dialog is dismissed before the activities are finished, so
                                // it is not left attached to a window that is closing.
                                dialog.dismiss()
                                // Logout happens first, then the login screen is started, then the
                                // existing activities are finished through AppManager.
                                UserUtil.logout()
                                startActivity(Intent(this@SettingActivity, LoginActivity::class.java))
                                AppManager.getAppManager().finishAllActivity()
                            }
                        })
                        .show()

            }
        })

        findViewById<TextView>(R.id.tvAgreement).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The address to open comes from ConfigUtil.getService and is shown through
                // UiHelper.openWeb.
                UiHelper.openWeb(this@SettingActivity, ConfigUtil.getService())
            }
        })

        findViewById<TextView>(R.id.tvAbout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                startActivity(Intent(this@SettingActivity, AboutActivity::class.java))
            }
        })
    }
}
