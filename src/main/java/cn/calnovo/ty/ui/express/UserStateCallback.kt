/*
 * Switches the express main screen between its bound-car and unbound layouts according to the
 * user-state answer. With a device, the car panel shows mileage, days and the start icon, the
 * title carries the id, and a low-balance prompt may appear once. With "0", the scan entry and the
 * update icon return and the title resets. The stored ids feed later calls, such as the recharge
 * screen's extras. showProgressDialog defaults to true; passing false refreshes without a dialog.
 */
package cn.calnovo.ty.ui.express

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import cn.calnovo.ty.R
import cn.calnovo.ty.ui.MoneyTwoActivity
import cn.calnovo.ty.common.ApiService
import cn.calnovo.ty.util.DataUtil
import cn.calnovo.ty.util.UserUtil

import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction

/**
 * Applies device data from the response to the main screen. deviceId and bId are stored for every
 * response; the rest depends on whether deviceid is "0".
 */
class UserStateCallback(
        private val activity: MainActivity,
        showProgressDialog: Boolean = true
) : ApiService.Companion.PostHttpCallback(showProgressDialog) {

    override fun onSuccess(any: Any?) {
        // Unchecked cast: an answer that is not a map throws ClassCastException here, before
        // anything is stored.
        val result = any as Map<String, Any>
        UserUtil.setDeviceId(DataUtil.getString(result["deviceid"]))
        UserUtil.setBId(DataUtil.getString(result["bid"]))
        if ("0" != UserUtil.getDeviceId()) {
            // bleId is only updated here, so when deviceid is "0" the previous value stays in
            // UserUtil.
            UserUtil.setBleId(DataUtil.getString(result["bleid"]))
            activity.findViewById<RelativeLayout>(R.id.layoutCarUse).visibility = View.VISIBLE
            activity.findViewById<TextView>(R.id.tvMainScan).visibility = View.GONE
            activity.findViewById<ImageView>(R.id.ivUpdate).visibility = View.GONE

            // The title shows the id just stored; for example, deviceid "1024" gives "ID：1024".
            activity.setAppTitle("ID：${UserUtil.getDeviceId()}")

            activity.findViewById<TextView>(R.id.tvCarMileage).text = DataUtil.getDouble(result["last_mileage"], 2).toString()
            activity.findViewById<TextView>(R.id.tvCarTime).text = DataUtil.getString(result["days"])

            // The icon follows the locally stored carState, not a field of this response.
            if (UserUtil.getCarState()) {
                activity.findViewById<ImageView>(R.id.ivCarStart).setImageResource(R.mipmap.icon_car_open)
            } else {
                activity.findViewById<ImageView>(R.id.ivCarStart).setImageResource(R.mipmap.icon_car_close)
            }
            // The flag is cleared before the balance test, so the check runs once even when the
            // balance is 10 or more. For example, 9.5 shows the prompt and 10 does not.
            if (activity.isFirstMoneyDialog) {
                activity.isFirstMoneyDialog = false
                if (DataUtil.getDouble(result["money"]) < 10) {
                    QMUIDialog.MessageDialogBuilder(activity)
                            .setMessage("您的余额不足10元，请充值")
                            .addAction("忽略", object : QMUIDialogAction.ActionListener {

                                override fun onClick(dialog: QMUIDialog, index: Int) {
                                    dialog.dismiss()
                                }
                            })
                            .addAction("去充值", object : QMUIDialogAction.ActionListener {

                                override fun onClick(dialog: QMUIDialog, index: Int) {
                                    // The dialog is dismissed before the recharge screen opens, so
                                    // none is left behind when the user comes back.
                                    dialog.dismiss()
                                    val intent = Intent(activity, MoneyTwoActivity::class.java)
                                    // deviceIds carries bId and deviceDIds carries deviceId, each
                                    // as a one-element list.
                                    intent.putExtra("deviceIds", arrayListOf<String>(UserUtil.getBId()))
                                    intent.putExtra("deviceDIds", arrayListOf<String>(UserUtil.getDeviceId()))
                                    activity.startActivity(intent)
                                }
                            })
                            .show()
                }
            }
        } else {
            // The unbound layout hides the car panel and brings back the scan and update entries;
            // carState is left untouched.
            activity.findViewById<RelativeLayout>(R.id.layoutCarUse).visibility = View.GONE
            activity.findViewById<TextView>(R.id.tvMainScan).visibility = View.VISIBLE
            activity.findViewById<ImageView>(R.id.ivUpdate).visibility = View.VISIBLE
            // The app name replaces the "ID：" title that is set for a bound car.
            activity.setAppTitle("天邮智联")
        }
    }

}
