/*
 * Wraps the key-value map returned after an Alipay payment and keeps only the status code and the
 * result text; every other key is dropped.
 */
package cn.calnovo.ty.aliapi;

import java.util.Map;

/**
 * The answer of an Alipay payment: resultStatus "9000" means paid.
 */
public class PayResult {

    private String resultStatus;
    private String result;

    /**
     * Reads the keys resultStatus and result; a missing key leaves that value null.
     */
    public PayResult(Map<String, String> rawResult) {
        // rawResult must not be null, because get is called on it directly.
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
