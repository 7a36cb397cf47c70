/*
 * Application subclass that, when the process starts, stores itself in a static holder and then
 * sets up logging, the shared HTTP request queue, crash reporting with upgrades, and push
 * messaging.
 */
package cn.calnovo.ty

import android.support.multidex.MultiDexApplication

import cn.jpush.android.api.JPushInterface
import cn.calnovo.ty.util.LogUtil

import com.kymjs.okhttp3.OkHttpStack
import com.kymjs.rxvolley.RxVolley
import com.kymjs.rxvolley.http.RequestQueue
import com.tencent.bugly.Bugly
import com.tencent.bugly.beta.Beta

import okhttp3.OkHttpClient

class AppContext : MultiDexApplication() {

    companion object {
        lateinit var instance: AppContext
    }

    override fun onCreate() {
        super.onCreate()
        // instance is lateinit, so reading it before this assignment throws.
        instance = this
        LogUtil.init()
        RxVolley.setRequestQueue(RequestQueue.newRequestQueue(cacheDir, OkHttpStack(OkHttpClient())))
        Beta.autoInit = true
        // Beta still initializes, but no upgrade check runs at startup.
        Beta.autoCheckUpgrade = false
        Bugly.init(applicationContext, "YOUR_BUGLY_APP_ID", false)
        JPushInterface.setDebugMode(false)
        JPushInterface.init(this)
    }
}
