/*
 * Toggles the bound car on or off from the main screen's start button. The stored carState decides
 * the direction. BleService carries the command when the scanner's state is 3, and a server
 * command is sent otherwise.
 */
package cn.calnovo.ty.ui.express

import android.view.View
import android.widget.ImageView

import cn.calnovo.ty.R
import cn.calnovo.ty.common.ApiService
import cn.calnovo.ty.common.BleService
import cn.calnovo.ty.util.UserUtil

class CarStartClickListener(private val activity: MainActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        // The command depends on the stored carState. When getBleState() returns 3 it goes through
        // BleService, and carState and the icon are not changed here. Otherwise opratebike is sent
        // and both flip only in onSuccess, so a failed request leaves them as they were.
        if (UserUtil.getCarState()) {
            if (activity.mBleScan.getBleState() == 3) {
                BleService.close()

            } else {
                // "11" and "2,1" are passed as they stand; the start branch below differs only in
                // its second argument, "1,1".
                ApiService.opratebike(
                        "11",
                        "2,1",
                        object : ApiService.Companion.PostHttpCallback() {

                            override fun onSuccess(any: Any?) {
                                UserUtil.setCarState(false)
                                activity.findViewById<ImageView>(R.id.ivCarStart).setImageResource(R.mipmap.icon_car_close)
                            }
                        }
                )
            }
        } else {
            if (activity.mBleScan.getBleState() == 3) {
                BleService.start()

            } else {
                ApiService.opratebike(
                        "11",
                        "1,1",
                        object : ApiService.Companion.PostHttpCallback() {

                            override fun onSuccess(any: Any?) {
                                UserUtil.setCarState(true)
                                activity.findViewById<ImageView>(R.id.ivCarStart).setImageResource(R.mipmap.icon_car_open)
                            }
                        }
                )
            }
        }
    }

}
