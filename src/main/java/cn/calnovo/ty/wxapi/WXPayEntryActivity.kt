/*
 * The WeChat SDK delivers payment results by starting this activity. handleIntent parses the
 * Intent and calls onResp or onReq on this handler. Results reach the paying screens through
 * SharePreUtil flags rather than return values, because those screens are separate activities.
 */
package cn.calnovo.ty.wxapi

import android.content.Intent
import android.os.Bundle

import cn.calnovo.ty.support.BaseActivity
import cn.calnovo.ty.util.SharePreUtil
import cn.calnovo.ty.util.ToastUtil

import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * Receives WeChat's answer to a payment sent by MoneyActivity or MoneyPaymentActivity. A paid
 * top-up (the "isWxMoney" flag their wxpay sets) sets "isWxMoneySuccess", which their onResume
 * reads; then this screen closes.
 */
class WXPayEntryActivity : BaseActivity(), IWXAPIEventHandler {

    /**
     * Set in onCreate, which always runs on an instance before its onNewIntent can be called.
     */
    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The app's WeChat AppID, the "appid" the payment answer carries (placeholder, as the Bugly
        // id in AppContext).
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID")
        api.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaced so getIntent() returns the latest answer rather than the one that first created
        // the screen.
        setIntent(intent)
        api.handleIntent(intent, this)
    }

    /**
     * Requests from WeChat are ignored, and the screen stays open until an onResp.
     */
    override fun onReq(req: BaseReq) {
    }

    override fun onResp(resp: BaseResp) {
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // errCode 0 is paid; -2 is cancelled and anything else failed.
            if (resp.errCode == 0) {
                if (SharePreUtil.getBoolean("isWxMoney")) {
                    SharePreUtil.putBoolean("isWxMoneySuccess", true)
                }
                ToastUtil.showShort("支付成功")
            } else {
                ToastUtil.showShort("支付失败")
            }
            // Cleared whatever the outcome, so a later payment that was not started as a top-up is
            // not counted as one.
            SharePreUtil.putBoolean("isWxMoney", false)
        }
        // Finishes on every response type, not only payments, so this screen never stays visible.
        finish()
    }
}
