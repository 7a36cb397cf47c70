/* Stand-in for the WeChat OpenSDK's BaseResp (not served by any registry here): only the members this app calls. */
package com.tencent.mm.opensdk.modelbase;

/** WeChat's answer: getType() is the request's kind, errCode 0 success, -2 cancelled by the user. */
public abstract class BaseResp {
    public int errCode;

    public abstract int getType();
}
