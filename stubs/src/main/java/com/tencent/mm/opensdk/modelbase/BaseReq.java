/* Stand-in for the WeChat OpenSDK's BaseReq (not served by any registry here): only the members this app calls. */
package com.tencent.mm.opensdk.modelbase;

/** A request to WeChat; getType() says which kind (a ConstantsAPI command). */
public abstract class BaseReq {
    public abstract int getType();
}
