/*
 * Shows a vehicle wallet screen with the balance, the settlement mode and a list of account log
 * entries. Each time the screen resumes, it sends two requests: a user-state request and an
 * account-log request. The state response fills the balance and mode texts, or closes the screen
 * after posting a USER_UPDATE CarEvent when no vehicle is bound. The log response replaces the
 * contents of the list behind the adapter, then redraws it. The recharge button opens
 * MoneyTwoActivity with one-element lists holding the ids from UserUtil.
 */
package cn.calnovo.ty.ui.express

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager

import cn.calnovo.ty.R
import cn.calnovo.ty.common.ApiService
import cn.calnovo.ty.event.CarEvent
import cn.calnovo.ty.support.BaseActivity
import cn.calnovo.ty.ui.MoneyTwoActivity
import cn.calnovo.ty.util.DataUtil
import cn.calnovo.ty.util.RxBus
import cn.calnovo.ty.util.ToastUtil
import cn.calnovo.ty.util.UserUtil

import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder

import kotlinx.android.synthetic.main.activity_car_wallet.*

class CarWalletActivity : BaseActivity() {

    private lateinit var mAdapter: CommonAdapter<Map<String, Any>>
    // The adapter is given this same list object, so it is only ever changed in place.
    private var mDatas = arrayListOf<Map<String, Any>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_car_wallet)
        mAdapter = object : CommonAdapter<Map<String, Any>>(this, R.layout.item_acclog, mDatas) {
            override fun convert(holder: ViewHolder?, map: Map<String, Any>?, position: Int) {
                holder?.setText(R.id.tvDes, DataUtil.getString(map?.get("des")))
                // Keeps the first ten characters of ctime and replaces every "-" with "/".
                holder?.setText(R.id.tvTime, DataUtil.getString(map?.get("ctime")).substring(0, 10).replace("-","/"))
                holder?.setText(R.id.tvPrice, DataUtil.getString(map?.get("money"))  + "元")
            }
        }
        recyclerView.adapter = mAdapter
        recyclerView.layoutManager = LinearLayoutManager(this)
        btnRecharge.setOnClickListener {
            startActivity(Intent(this, MoneyTwoActivity::class.java).putExtra("deviceIds", arrayListOf<String>(UserUtil.getBId())).putExtra("deviceDIds", arrayListOf<String>(UserUtil.getDeviceId())))
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloading here fetches fresh data each time the screen comes back to the foreground,
        // such as after the recharge screen closes.
        initData()
    }

    private fun initData() {
        ApiService.userState(object : ApiService.Companion.PostHttpCallback() {
            override fun onSuccess(any: Any?) {
                val map = any as Map<String, Any>
                // A deviceid of "0" means no vehicle is bound, and the screen closes.
                if ("0" == DataUtil.getString(map["deviceid"])) {
                    ToastUtil.showShort("请先绑定车辆")
                    RxBus.getDefault().post(CarEvent(CarEvent.USER_UPDATE, ""))
                    finish()
                }
                tvWallet.text = DataUtil.getString(map["money"])
                // A type of "0" shows daily settlement, and any other value shows monthly
                // settlement.
                if ("0" == DataUtil.getString(map["type"])) {
                    tvChargeMode.text = "日结算"
                } else {
                    tvChargeMode.text = "月结算"
                }

            }
        })

        ApiService.acclog(object : ApiService.Companion.PostHttpCallback(false) {
            override fun onSuccess(any: Any?) {
                // Clearing and refilling the list keeps the reference the adapter holds.
                mDatas.clear()
                mDatas.addAll(any as List<Map<String, Any>>)
                mAdapter.notifyDataSetChanged()
            }
        })
    }
}
