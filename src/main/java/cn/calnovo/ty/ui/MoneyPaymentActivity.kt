/*
 * Shows an order for a set of devices, lets the user pick a coupon and a payment channel, then
 * asks the server for a payment order and hands it to the Alipay or WeChat SDK. The unit price and
 * device ids arrive in the launching intent, and the coupon id comes back from CouponActivity. An
 * Alipay payment runs on a worker thread and reports back through mHandler. A WeChat payment is
 * picked up in onResume through a shared-preference flag. Either way, a successful payment opens
 * the main screen that matches the user's role.
 */
package cn.calnovo.ty.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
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
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.android.synthetic.main.activity_money_payment.*

class MoneyPaymentActivity : BaseActivity() {

    // Set to "0" when the Alipay box is tapped and "1" when the WeChat box is tapped, so WeChat is
    // used if neither box is touched.
    var mPay: String = "1"
    private val COUPON_CODE = 2
    val mDeviceIds = ArrayList<String>()
    var mMoney = "0"
    // Stays "0" until a coupon is chosen, and is sent with every order request.
    var mCid = "0"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_money_payment)
        setAppTitle("商品付款")
        mDeviceIds.clear()
        // The list is cleared before filling, so it holds only this intent's ids.
        intent?.getStringArrayListExtra("deviceIds")?.let { mDeviceIds.addAll(it) }
        intent?.getStringExtra("price")?.let { mMoney = it }
        tv_shop_price.text = "￥${mMoney}"
        tv_shop_count.text = "x ${mDeviceIds.size}"
        // The total is the unit price times the device count, so "30" with 2 devices shows ￥60;
        // toInt throws if the price string is not a whole number.
        tv_pay_price.text = "￥${mMoney.toInt() * mDeviceIds.size}"
        tv_buy_price.text = "￥${mMoney.toInt() * mDeviceIds.size}"
        initEvent()
    }

    private fun initEvent() {
        layout_shop_coupon.setOnClickListener {
            startActivityForResult(Intent(this, CouponActivity::class.java).apply {
                putExtra("vipMoney", mMoney)
                putExtra("cid", mCid)
            }, COUPON_CODE)
        }
        // The two boxes work as a radio pair: each listener checks itself and unchecks the other,
        // which keeps mPay in step with the screen.
        cb_money_ali.setOnClickListener {
            mPay = "0"
            cb_money_wx.isChecked = false
            cb_money_ali.isChecked = true
        }
        cb_money_wx.setOnClickListener {
            mPay = "1"
            cb_money_wx.isChecked = true
            cb_money_ali.isChecked = false
        }
        btn_commit.setOnClickListener {
            // The reply is handled by the method it was asked for.
            val pay = mPay
            // Outlet users send every device id joined by commas, such as "a,b", while other users
            // send only the first id, which needs at least one id in the list.
            if (UserUtil.isOutlets()) {
                //商户
                ApiService.createPayBalanceBatch(pay, mMoney, mDeviceIds.joinToString(","), mCid, object : ApiService.Companion.PostHttpCallback() {
                    override fun onSuccess(any: Any?) {
                        if ("0" == pay) {
                            ali(DataUtil.getString(any))
                        } else if ("1" == pay) {
                            wxpay(any)
                        }
                    }
                })
            } else {
                //普通用户
                ApiService.createPayBalance(pay, mMoney, mDeviceIds[0], mCid, object : ApiService.Companion.PostHttpCallback() {
                    override fun onSuccess(any: Any?) {
                        if ("0" == pay) {
                            ali(DataUtil.getString(any))
                        } else if ("1" == pay) {
                            wxpay(any)
                        }
                    }
                })
            }
        }
    }

    // Casts the server reply to a map of signed order fields and passes them to WeChat in a
    // PayReq. A missing key or a value that is not a String makes a cast throw. The WeChat result
    // does not return here, because onResume reads "isWxMoneySuccess" instead.
    fun wxpay(obj: Any?) {
        SharePreUtil.putBoolean("isWxMoney", true)
        obj as Map<String, Any>
        val appid: String = obj["appid"] as String
        val msgApi = WXAPIFactory.createWXAPI(this, appid)
        msgApi.registerApp(appid)
        val req = PayReq()
        req.appId = obj["appid"] as String
        req.partnerId = obj["partnerid"] as String
        req.prepayId = obj["prepayid"] as String
        req.nonceStr = obj["noncestr"] as String
        req.timeStamp = obj["timestamp"] as String
        req.packageValue = obj["package"] as String
        req.sign = obj["sign"] as String
        msgApi.sendReq(req)
    }

    private val SDK_PAY_FLAG = 1
    // Built with no looper argument, so it runs on the thread that creates the activity, and the
    // Alipay result from the worker thread is handled where toasts and startActivity can run.
    private val mHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                SDK_PAY_FLAG -> {
                    msg.obj.let {
                        // msg.obj is the result map that ali gets from payV2.
                        val payResult = PayResult(msg.obj as Map<String, String>)
                        val resultInfo = payResult!!.result// 同步返回需要验证的信息
                        val resultStatus = payResult.resultStatus
                        // 判断resultStatus 为9000则代表支付成功
                        if (TextUtils.equals(resultStatus, "9000")) {
                            ToastUtil.showShort("支付成功")
                            if (UserUtil.isOutlets()) {
                                startActivity(Intent(this@MoneyPaymentActivity, MainActivity::class.java))
                            } else {
                                startActivity(Intent(this@MoneyPaymentActivity, cn.calnovo.ty.ui.express.MainActivity::class.java))
                            }
                        } else {
                            // 判断resultStatus 为非9000则代表可能支付失败
                            ToastUtil.showShort("支付失败")
                        }
                    }
                }
                else -> {
                }
            }
        }
    }

    // payV2 blocks until the Alipay flow ends, so it runs on a new thread, and its result reaches
    // mHandler tagged with SDK_PAY_FLAG.
    fun ali(orderInfo: String) {
        val runnable = Runnable {
            val alipay = PayTask(this@MoneyPaymentActivity)
            val result = alipay.payV2(orderInfo, true)
            LogUtil.d("msp", result.toString())

            val msg = Message()
            msg.what = SDK_PAY_FLAG
            msg.obj = result
            mHandler.sendMessage(msg)
        }
        // 必须异步调用
        val payThread = Thread(runnable)
        payThread.start()
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared before navigating, so one successful WeChat payment opens the role's
        // main screen only once, and onBackPressed then closes this page.
        if (SharePreUtil.getBoolean("isWxMoneySuccess")) {
            SharePreUtil.putBoolean("isWxMoneySuccess", false)
            if (UserUtil.isOutlets()) {
                startActivity(Intent(this@MoneyPaymentActivity, MainActivity::class.java))
            } else {
                startActivity(Intent(this@MoneyPaymentActivity, cn.calnovo.ty.ui.express.MainActivity::class.java))
            }
            onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // Only replies to the coupon request with RESULT_OK are used.
            if (requestCode == COUPON_CODE) {
                data?.getStringExtra("cid")?.let { mCid = it }
                // With a ￥60 total and a coupon of "10", both price labels show ￥50.
                data?.getStringExtra("money")?.let {
                    tv_shop_coupon.text = "${it}元优惠券"
                    // The coupon comes off the total, and that is what is paid.
                    tv_pay_price.text = "￥${mMoney.toInt() * mDeviceIds.size - it.toInt()}"
                    tv_buy_price.text = tv_pay_price.text
                }
            }
        }
    }
}
