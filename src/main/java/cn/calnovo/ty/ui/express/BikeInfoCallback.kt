/*
 * Fills the express main screen's bike panel with the money, mileage and battery from the answer,
 * then wires the action button for that bike. The click handlers capture deviceId and the answer
 * map, so a tap always acts on the bike that was shown when this answer arrived; the next answer
 * replaces the listener. Both follow-up requests hide the panel only on success, so after a
 * failure it stays open.
 */
package cn.calnovo.ty.ui.express

import android.view.View
import android.widget.TextView

import cn.calnovo.ty.R
import cn.calnovo.ty.common.ApiService
import cn.calnovo.ty.util.DataUtil

/**
 * Answer of scanCode for a scanned or tapped bike: shows its figures in layoutBikeInfo. A bike in
 * use (state "1", as on the outlets map) can only be asked for with requestBike; any other is taken
 * at once with createOrder, after which updateUI shows it as the bound car.
 */
class BikeInfoCallback(private val activity: MainActivity) : ApiService.Companion.PostHttpCallback() {

    override fun onSuccess(any: Any?) {
        val result = any as Map<String, Any>
        val layoutBikeInfo = activity.findViewById<View>(R.id.layoutBikeInfo)
        val tvBikeUse = activity.findViewById<TextView>(R.id.tvBikeUse)
        // Read once here and captured by whichever click handler is set below.
        val deviceId = DataUtil.getString(result["deviceid"])
        activity.findViewById<TextView>(R.id.tvMoney).text = DataUtil.getString(result["money"])
        activity.findViewById<TextView>(R.id.tvMileage).text = DataUtil.getString(result["mileage"])
        activity.findViewById<TextView>(R.id.tvBattery).text = DataUtil.getString(result["battery"])
        // Any other state, including a missing one, offers the immediate-use button.
        if ("1" == DataUtil.getString(result["state"])) {
            tvBikeUse.text = "请求借车"
            tvBikeUse.setOnClickListener {
                ApiService.requestBike(deviceId, object : ApiService.Companion.PostHttpCallback() {

                    override fun onSuccess(any: Any?) {
                        layoutBikeInfo.visibility = View.GONE
                    }
                })
            }
        } else {
            tvBikeUse.text = "立即用车"
            tvBikeUse.setOnClickListener {
                ApiService.createOrder(DataUtil.getString(result["bid"]), deviceId, object : ApiService.Companion.PostHttpCallback() {

                    override fun onSuccess(any: Any?) {
                        layoutBikeInfo.visibility = View.GONE
                        activity.updateUI()
                    }
                })
            }
        }
        // The panel is made visible only after the texts and the listener are in place.
        layoutBikeInfo.visibility = View.VISIBLE
    }

}
