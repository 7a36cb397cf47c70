/* Stand-in for the Alipay SDK's PayTask (not served by any registry here): only the members this app calls. */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * No Alipay app or service is reachable, so every payment ends as cancelled by the user
 * (resultStatus "6001", memo "用户取消"), unless a test has set another status.
 */
public class PayTask {

    private static volatile String sTestResultStatus;

    /** activity is where the real SDK would show its pages; nothing is shown here. */
    public PayTask(Activity activity) {
    }

    /**
     * Test hook: the resultStatus every later payV2 answers ("9000" = paid); null (the default)
     * restores the cancelled answer.
     */
    public static void setTestResultStatus(String resultStatus) {
        sTestResultStatus = resultStatus;
    }

    /** The result map with keys resultStatus, result and memo. showLoading has no effect. */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        // Returns at once, whereas the real payV2 blocks until the payment ends and so must be
        // called off the main thread.
        String status = sTestResultStatus;
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", status == null ? "6001" : status);
        result.put("result", "");
        result.put("memo", status == null ? "用户取消" : "");
        return result;
    }
}
