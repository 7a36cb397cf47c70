/*
 * Shows the account panel as a dismissible dialog fragment. It fills two text views from the
 * stored user map and wires four entries that each open another screen and then close the dialog.
 * The lifecycle order matters. The title bar is removed in onCreateView, before the content is
 * set. The window is resized in onStart, once it exists.
 */
package cn.calnovo.ty.dialog

import android.app.DialogFragment
import android.app.FragmentManager
import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView

import cn.calnovo.ty.R
import cn.calnovo.ty.ui.MessageActivity
import cn.calnovo.ty.ui.SettingActivity
import cn.calnovo.ty.ui.outlets.CarManageActivity
import cn.calnovo.ty.ui.outlets.ExpressManageActivity
import cn.calnovo.ty.util.DataUtil
import cn.calnovo.ty.util.UserUtil

class UserInfoDialog : DialogFragment() {

    companion object {
        @JvmStatic
        fun newInstance(): UserInfoDialog {
            return UserInfoDialog()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()

        // Tapping outside the dialog or pressing back closes it.
        dialog?.setCanceledOnTouchOutside(true)
        dialog?.setCancelable(true)

        val dm = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(dm)
        // Width is three quarters of the screen, so a 1080-pixel-wide display gives 810 pixels;
        // the height follows the content.
        dialog?.window?.setLayout((dm.widthPixels * 0.75).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        // A transparent window background leaves only the layout's own drawing visible around the
        // content.
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Window features must be requested before the window's content is set, so this cannot
        // move to onStart.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)

        return inflater.inflate(R.layout.dialog_user_info, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setLayout()
    }

    private fun setLayout() {
        // The user map is read separately for each field, so each line shows whatever the map
        // holds at that moment.
        view.findViewById<TextView>(R.id.tvAccount).text = "账号：${DataUtil.getString(UserUtil.getUserMap()["tel"])}"
        view.findViewById<TextView>(R.id.tvOutlets).text = DataUtil.getString(UserUtil.getUserMap()["uname"])
        view.findViewById<TextView>(R.id.tvCarManage).setOnClickListener {
            // Each entry starts its screen from the hosting activity and then dismisses, so the
            // dialog is not left open behind it.
            startActivity(Intent(activity, CarManageActivity::class.java))
            dismiss()
        }
        view.findViewById<TextView>(R.id.tvExpressManage).setOnClickListener {
            startActivity(Intent(activity, ExpressManageActivity::class.java))
            dismiss()
        }
        view.findViewById<TextView>(R.id.tvSetting).setOnClickListener {
            startActivity(Intent(activity, SettingActivity::class.java))
            dismiss()
        }
        view.findViewById<TextView>(R.id.tvMyMessage).setOnClickListener {
            startActivity(Intent(activity, MessageActivity::class.java))
            dismiss()
        }
    }

    override fun show(manager: FragmentManager, tag: String) {
        // Skips the call when the fragment is already added, so a repeated show does not add it
        // twice.
        if (!isAdded) {
            super.show(manager, tag)
        }
    }
}
