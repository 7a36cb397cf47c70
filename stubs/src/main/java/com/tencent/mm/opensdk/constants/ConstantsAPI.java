/* Stand-in for the WeChat OpenSDK's ConstantsAPI (not served by any registry here): only the members this app calls. */
package com.tencent.mm.opensdk.constants;

public final class ConstantsAPI {
    /** getType() of a payment request and of its answer. */
    public static final int COMMAND_PAY_BY_WX = 5;

    private ConstantsAPI() {
    }
}
