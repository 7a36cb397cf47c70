/* Stand-in for the WeChat OpenSDK's WXAPIFactory (not served by any registry here): only the members this app calls. */
package com.tencent.mm.opensdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

/**
 * No WeChat app is reachable. sendReq of a payment answers at once the way WeChat does: it
 * starts the app's own "&lt;package&gt;.wxapi.WXPayEntryActivity" with the answer in extras, and
 * handleIntent there turns them into a PayResp for onResp. The answer is errCode -2 (cancelled
 * by the user) unless a test has set another code.
 */
public class WXAPIFactory {

    private static final String EXTRA_TYPE = "wxapi_standin_type";
    private static final String EXTRA_ERR_CODE = "wxapi_standin_err_code";
    private static final String EXTRA_PREPAY_ID = "wxapi_standin_prepay_id";
    private static final String EXTRA_EXT_DATA = "wxapi_standin_ext_data";

    private static volatile int sTestErrCode = -2;

    /** Test hook: the errCode every later payment answers (0 = paid); -2, the default, is cancelled. */
    public static void setTestErrCode(int errCode) {
        sTestErrCode = errCode;
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new Api(context);
    }

    private static final class Api implements IWXAPI {
        private final Context mContext;

        Api(Context context) {
            mContext = context;
        }

        @Override
        public boolean registerApp(String appId) {
            // Always true, even with no WeChat present; the SDK's registerApp returns false when
            // WeChat is not installed.
            return true;
        }

        /** Only payments are answered; any other request returns false. */
        @Override
        public boolean sendReq(BaseReq req) {
            if (!(req instanceof PayReq)) return false;
            // No PayReq field is checked here, while the SDK's sendReq returns false when the
            // request's checkArgs fails, as with an empty prepayId.
            PayReq pay = (PayReq) req;
            String pkg = mContext.getPackageName();
            Intent intent = new Intent();
            intent.setClassName(pkg, pkg + ".wxapi.WXPayEntryActivity");
            intent.putExtra(EXTRA_TYPE, ConstantsAPI.COMMAND_PAY_BY_WX);
            intent.putExtra(EXTRA_ERR_CODE, sTestErrCode);
            intent.putExtra(EXTRA_PREPAY_ID, pay.prepayId);
            intent.putExtra(EXTRA_EXT_DATA, pay.extData);
            if (!(mContext instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || intent.getIntExtra(EXTRA_TYPE, 0) != ConstantsAPI.COMMAND_PAY_BY_WX) {
                return false;
            }
            PayResp resp = new PayResp();
            resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, -2);
            resp.prepayId = intent.getStringExtra(EXTRA_PREPAY_ID);
            resp.extData = intent.getStringExtra(EXTRA_EXT_DATA);
            handler.onResp(resp);
            return true;
        }
    }
}
