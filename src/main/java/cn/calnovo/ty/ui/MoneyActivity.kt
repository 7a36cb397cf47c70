/*
 * Runs the recharge screen: it loads preset top-up amounts from the server into a two-column grid,
 * lets the user pick one or type a custom amount, and choose Alipay or WeChat Pay. Either way,
 * ApiService.createPayBalance creates a balance order, and the reply goes to ali or wxpay
 * depending on the payment type. Alipay runs on a worker thread and reports back through mHandler
 * on the main thread. A WeChat result is picked up in onResume from a shared-preference flag.
 * clickPosition, mMoney and mPay are shared between adapter binding, the click listeners and the
 * order request.
 */
package cn.calnovo.ty.ui

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.widget.GridLayoutManager
import android.text.InputType
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import cn.calnovo.ty.R
import cn.calnovo.ty.aliapi.PayResult
import cn.calnovo.ty.common.ApiService
import cn.calnovo.ty.support.BaseActivity
import cn.calnovo.ty.ui.outlets.MainActivity
import cn.calnovo.ty.util.DataUtil
import cn.calnovo.ty.util.LogUtil
import cn.calnovo.ty.util.SharePreUtil
import cn.calnovo.ty.util.ToastUtil
import cn.calnovo.ty.util.UserUtil

import com.alipay.sdk.app.PayTask
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder

import kotlinx.android.synthetic.main.activity_money.*

class MoneyActivity : BaseActivity() {
    private lateinit var mAdapter: CommonAdapter<Map<String, Any>>
    // Index of the selected preset. It starts at 0, so the first item is selected once data
    // arrives, and binding that item also fills mMoney.
    var clickPosition = 0
    // Assigned only while the selected row is being bound, so it stays uninitialized until the
    // list loads. btn_commit checks this before using it.
    lateinit var mMoney: String
    var mDeviceId = ""
    // Sent to the server unchanged as the pay type.
    var mPay = "1" // 0支付宝 1微信
    // Backing list handed to the adapter. initData clears and refills this same instance so the
    // adapter keeps seeing it.
    private val mDatas = ArrayList<Map<String, Any>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        QMUIStatusBarHelper.setStatusBarLightMode(this)
        setContentView(R.layout.activity_money)
        setAppTitle("充值")
        // The custom amount path sends the typed text as the amount and ignores mMoney and the
        // grid selection. The input is numbers only.
        setAppRight("自定义充值", View.OnClickListener {
            val builder = QMUIDialog.EditTextDialogBuilder(this)
            builder.setTitle("自定义充值")
                    .setPlaceholder("在此输入充值金额")
                    .setInputType(InputType.TYPE_CLASS_NUMBER)
                    .addAction("取消") { dialog, index -> dialog.dismiss() }
                    .addAction("确定") { dialog, index ->
                        val editText = builder.editText
                        val text = editText.text
                        if (text != null && text.isNotEmpty()) {
                            // mPay is captured when the request is made, so the reply is handled
                            // by the method that was requested even if the user switches methods
                            // before it arrives.
                            val pay = mPay
                            ApiService.createPayBalance(pay, "" + text, mDeviceId, "", object : ApiService.Companion.PostHttpCallback() {
                                override fun onSuccess(data: Any?) {
                                    // The reply is parsed by the method it was asked for: an
                                    // order string for Alipay, a map of WeChat fields otherwise.
                                    when (pay) {
                                        "0" -> ali(DataUtil.getString(data))
                                        "1" -> wxpay(data)
                                    }

                                }
                            })

                            // The dialog closes as soon as the request is sent, not when it is
                            // answered. Empty input keeps it open and shows a toast instead.
                            dialog.dismiss()
                        } else {
                            ToastUtil.showShort("请输入充值金额")
                        }
                    }
                    .show()
        })
        // Empty when the extra is missing. It is passed with every order request.
        mDeviceId = intent?.getStringExtra("deviceId") ?: ""
        mAdapter = object : CommonAdapter<Map<String, Any>>(this, R.layout.item_money, mDatas) {
            override fun convert(holder: ViewHolder?, t: Map<String, Any>?, position: Int) {
                // Only the item at position 0 shows the iv_money_rec image.
                if (position == 0) {
                    holder?.setVisible(R.id.iv_money_rec, true)
                } else {
                    holder?.setVisible(R.id.iv_money_rec, false)
                }
                val content = DataUtil.getString(t?.get("content"))
                // An item with no content shows just its title in tv_money1. An item with content
                // shows the title and content together in layout_money.
                if (TextUtils.isEmpty(content)) {
                    holder?.setVisible(R.id.layout_money, false)
                    holder?.setVisible(R.id.tv_money1, true)
                    holder?.setText(R.id.tv_money1, DataUtil.getString(t?.get("title")))
                } else {
                    holder?.setVisible(R.id.layout_money, true)
                    holder?.setVisible(R.id.tv_money1, false)
                    holder?.setText(R.id.tv_money2, DataUtil.getString(t?.get("title")))
                    holder?.setText(R.id.tv_money_give, content)
                }
                // Binding the selected row is what sets mMoney and the total label. For example,
                // tapping item 3 sets clickPosition to 3, notifyDataSetChanged rebinds the rows,
                // and item 3's price becomes mMoney.
                if (clickPosition == position) {
                    mMoney = DataUtil.getString(t?.get("price"))
                    findViewById<TextView>(R.id.tv_money).text = "支付金额：$mMoney" + "元"
                    holder?.setBackgroundRes(R.id.layout_money_main, R.drawable.view_radius4_mian_stroke)
                    holder?.setTextColor(R.id.tv_money1, Color.parseColor("#FFFF5500"))
                    holder?.setTextColor(R.id.tv_money2, Color.parseColor("#FFFF5500"))
                } else {
                    holder?.setBackgroundRes(R.id.layout_money_main, R.drawable.view_radius4_gray_stroke)
                    holder?.setTextColor(R.id.tv_money1, Color.parseColor("#FF404040"))
                    holder?.setTextColor(R.id.tv_money2, Color.parseColor("#FF404040"))
                }
                // The listener captures the position this row was bound at.
                holder?.setOnClickListener(R.id.layout_money_main) { v ->
                    clickPosition = position
                    notifyDataSetChanged()
                }
            }
        }
        recyclerView.adapter = mAdapter
        recyclerView.layoutManager = GridLayoutManager(this, 2)
        initData()
        initEvent()
    }

    private fun initData() {
        ApiService.payParams(object : ApiService.Companion.PostHttpCallback() {
            override fun onSuccess(data: Any?) {
                // Each successful reply replaces the whole list rather than appending to it.
                mDatas.clear()
                mDatas.addAll(data as List<Map<String, Any>>)
                mAdapter.notifyDataSetChanged()
            }

        })
    }

    private fun initEvent() {
        // The two checkboxes behave as a radio pair: each click sets mPay and forces both check
        // states, so one is never left checked together with the other.
        cb_money_ali.setOnClickListener { v ->
            mPay = "0"
            cb_money_wx.isChecked = false
            cb_money_ali.isChecked = true
        }
        cb_money_wx.setOnClickListener { v ->
            mPay = "1"
            cb_money_wx.isChecked = true
            cb_money_ali.isChecked = false
        }
        btn_commit.setOnClickListener { view ->
            if (!::mMoney.isInitialized || TextUtils.isEmpty(mMoney)) {
                ToastUtil.showShort("请选择充值金额")
                return@setOnClickListener
            }
            val pay = mPay
            ApiService.createPayBalance(pay, mMoney, mDeviceId, "", object : ApiService.Companion.PostHttpCallback() {
                override fun onSuccess(data: Any?) {
                    when (pay) {
                        "0" -> ali(DataUtil.getString(data))
                        "1" -> wxpay(data)
                    }
                }

            })
        }
    }

    fun wxpay(obj: Any?) {
        // Set before WeChat is launched. onResume separately reads isWxMoneySuccess.
        SharePreUtil.putBoolean("isWxMoney", true)
        var data = obj as Map<String, Any>
        LogUtil.d("===========$data")
        // Each field is read as a String from the server's map. The appid is used both to create
        // and register the API object and in the request itself.
        val appID = data["appid"] as String
        val msgApi = WXAPIFactory.createWXAPI(this, appID)
        msgApi.registerApp(appID)
        val request = PayReq()
        request.appId = data["appid"] as String
        request.partnerId = data["partnerid"] as String
        request.prepayId = data["prepayid"] as String
        request.nonceStr = data["noncestr"] as String
        request.timeStamp = data["timestamp"] as String
        request.packageValue = data["package"] as String
        request.sign = data["sign"] as String
        msgApi.sendReq(request)
    }

    // 支付宝支付结果的消息标识
    private val SDK_PAY_FLAG = 1
    // Created while the activity is constructed on the main thread, so handleMessage runs there
    // and may show toasts and start activities.
    private val mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                SDK_PAY_FLAG -> {
                    @Suppress("UNCHECKED_CAST")
                    val payResult = PayResult(msg.obj as Map<String, String>)

                    val resultInfo = payResult.result// 同步返回需要验证的信息

                    val resultStatus = payResult.resultStatus
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                        ToastUtil.showShort("支付成功")
                        // On status 9000 the user is sent to the main screen matching
                        // UserUtil.isOutlets. Unlike the WeChat path, this screen is not closed.
                        if (UserUtil.isOutlets()) {
                            startActivity(Intent(this@MoneyActivity, MainActivity::class.java)) //店铺
                        } else {
                            startActivity(Intent(this@MoneyActivity, cn.calnovo.ty.ui.express.MainActivity::class.java)) //快递店|个人
                        }
                    } else {
                        // 该笔订单真实的支付结果，需要依赖服务端的异步通知。
                        ToastUtil.showShort("支付失败")
                    }
                }
                else -> {
                }
            }
        }
    }

    // payV2 blocks until the Alipay flow finishes, so it runs on a new thread. Its result map is
    // posted to mHandler under SDK_PAY_FLAG.
    fun ali(orderInfo: String) {
        val payRunnable = Runnable {
            val alipay = PayTask(this@MoneyActivity)
            val result = alipay.payV2(orderInfo, true)

            LogUtil.d("msp", result.toString())
            val msg = Message()
            msg.what = SDK_PAY_FLAG
            msg.obj = result
            mHandler.sendMessage(msg)

        }
        val payThread = Thread(payRunnable)
        payThread.start()
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared before navigating, so the jump happens only once per success. The
        // screen then leaves itself through onBackPressed.
        if (SharePreUtil.getBoolean("isWxMoneySuccess")) {
            SharePreUtil.putBoolean("isWxMoneySuccess", false)
            if (UserUtil.isOutlets()) {
                startActivity(Intent(this@MoneyActivity, MainActivity::class.java)) //店铺
            } else {
                startActivity(Intent(this@MoneyActivity, cn.calnovo.ty.ui.express.MainActivity::class.java)) //快递店|个人
            }
            onBackPressed()
        }
    }
}
