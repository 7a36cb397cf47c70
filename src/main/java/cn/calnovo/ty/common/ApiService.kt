/*
 * Builds and sends the app's HTTP requests through RxVolley and turns the JSON replies into
 * callback events. Each public method in the companion takes one fresh HttpParams carrying the
 * token cookie, adds a module name and its arguments, and sends it to URI or BACK_URI on a post,
 * open-post or open-get path. Several methods choose at call time, through UserUtil.isOutlets(),
 * between a MUserService module on BACK_URI and a user-side module on URI. Replies go to the
 * caller's HttpCallback. A PostHttpCallback subclass shows a loading dialog during the request,
 * reads the reply's state code and routes it to onSuccess, onMessage/onError, a forced logout or a
 * toast. Images are loaded through BitmapCore, which checks its memory cache first.
 */
package cn.calnovo.ty.common

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import cn.calnovo.ty.AppManager
import cn.calnovo.ty.R
import cn.calnovo.ty.ui.LoginActivity
import cn.calnovo.ty.util.DataUtil
import cn.calnovo.ty.util.LogUtil
import cn.calnovo.ty.util.ToastUtil
import cn.calnovo.ty.util.UserUtil
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.TypeReference
import com.kymjs.core.bitmap.client.BitmapCore
import com.kymjs.rxvolley.RxVolley
import com.kymjs.rxvolley.client.HttpCallback
import com.kymjs.rxvolley.client.HttpParams
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog
import java.io.File

/**
 * Has no instance state; every member sits in the companion, so callers use ApiService.method(...)
 * directly.
 */
class ApiService {
    companion object {
        /**
         * The setter is private: other classes can read the base URLs, but only this companion can
         * change them. Image paths and uploads are built on URI.
         */
        // The system property ty.api.uri points the app at another server (the stand-in in stubs/).
        var URI: String = System.getProperty("ty.api.uri") ?: "https://api.bikeshare.example"
            private set
        var BACK_URI = "$URI/back"
            private set
        /**
         * Path suffixes appended to URI or BACK_URI: POST for session calls, OGET and OPOST for
         * the open endpoints used by code login, the token fetch, the SMS code and the app config.
         */
        private const val GET = "/get"
        private var POST = "/post"
        private var OGET = "/open/get" //开放get
        private var OPOST = "/open/post" //开放post

        private operator fun get(url: String, handler: HttpCallback) {
            // Relies on RxVolley's defaults for timeout and caching, unlike the three-argument
            // form below.
            RxVolley.get(url, httpParams, handler)
        }

        /**
         * Sends a GET with a 10 second timeout and caching turned off, so each call is issued
         * fresh instead of being answered from the RxVolley cache.
         */
        private operator fun get(url: String, params: HttpParams, handler: HttpCallback) {
            val cr = RxVolley.Builder()
            cr.timeout(10 * 1000)//10s
                    .shouldCache(false)
                    .url(url)
                    .params(params)
                    .callback(handler)
                    .doTask()
        }

        /**
         * Sends a POST with a 10 second timeout and leaves shouldCache at the library default;
         * results, failures and the onPreStart/onFinish hooks arrive on the given callback.
         */
        private fun post(url: String, params: HttpParams, callback: HttpCallback) {
            val cr = RxVolley.Builder()
            cr.url(url)
                    .timeout(10 * 1000)//10s
                    .params(params)
                    .httpMethod(RxVolley.Method.POST)//default GET or POST/PUT/DELETE/HEAD/OPTIONS/TRACE/PATCH
                    .callback(callback)
                    .doTask()
        }

        /**
         * Builds a new HttpParams on every read, with a Cookie header carrying agent=And and the
         * current token from UserUtil, so a token stored after login is picked up by the next
         * request. Because each read makes a new object, every endpoint method copies it into a
         * local first; putting fields into httpParams directly would put each one into a
         * different, discarded object.
         */
        private val httpParams: HttpParams
            get() {
                val params = HttpParams()
                params.putHeaders("Cookie", "agent=And; token=${UserUtil.getToken()}")
                return params
            }


        /**
         * Resolves a server-relative path against URI by plain concatenation, so the path must
         * carry its own leading slash: "/img/a.png" becomes URI + "/img/a.png". An empty path
         * returns without touching the view, which keeps what it showed before. Uses img_load_bg
         * as both the placeholder and the error image.
         */
        fun setImg(imgpath: String, view: View?) {
            if (TextUtils.isEmpty(imgpath))
                return
            setImgUrl("$URI$imgpath", view, R.drawable.img_load_bg)
        }

        /**
         * Same as the two-argument form, but a caller-chosen resource serves as both the loading
         * image and the error image.
         */
        fun setImg(imgpath: String, view: View?, loadResId: Int) {
            if (TextUtils.isEmpty(imgpath))
                return
            setImgUrl("$URI$imgpath", view, loadResId)
        }

        /**
         * Takes an absolute URL, unlike setImg. It checks BitmapCore's memory cache first and puts
         * a hit straight onto the view with no request. On a miss it starts a load that shows
         * loadResId while loading and again if loading fails.
         */
        fun setImgUrl(url: String, view: View?, loadResId: Int) {
            if (TextUtils.isEmpty(url))
                return
            val bitmap = BitmapCore.getMemoryBitmap(url)
            if (null == bitmap) {
                BitmapCore.Builder()
                        .view(view)
                        .url(url)
                        .loadResId(loadResId)
                        .errorResId(loadResId)
                        .doTask()
            } else {
                BitmapCore.setViewImage(view, bitmap)
            }
        }

        /**
         * MUserService calls like this one post to BACK_URI + "/post". The module field names the
         * server operation and the other fields are its arguments.
         */
        fun loginBypwd(tel: String, password: String, callback: HttpCallback) {
            val httpParams = httpParams
            httpParams.put("module", "MUserService.loginBypwd")
            httpParams.put("tel", tel)
            httpParams.put("password", password)
            post(BACK_URI + POST, httpParams, callback)
        }

        /**
         * Sends a type filter along with the coordinates; aroundBike further down is the URI-side
         * call with the same module suffix, and it sends only lat and lng.
         */
        fun arroundBike(lat: String, lng: String, type: String, callback: HttpCallback) {
            val httpParams = httpParams
            httpParams.put("module", "MUserService.arroundBike")
            httpParams.put("lat", lat)
            httpParams.put("lng", lng)
            httpParams.put("type", type)
            post(BACK_URI + POST, httpParams, callback)
        }

        fun searchBike(deviceid: String, callback: HttpCallback) {
            val httpParams = httpParams
            httpParams.put("module", "MUserService.searchBike")
            httpParams.put("deviceid", deviceid)
            post(BACK_URI + POST, httpParams, callback)
        }

        /**
         * Back-end overload of opratebike that names the device explicitly; the three-argument
         * URI-side overload sends only op and code.
         */
        fun opratebike(deviceid: String, op: String, code: String, httpCallback: HttpCallback) {
            val httpParams = httpParams
            httpParams.put("module", "MUserService.opratebike")
            httpParams.put("deviceid", deviceid)
            httpParams.put("op", op)
            httpParams.put("code", code)
            post(BACK_URI + POST, httpParams, httpCallback)
        }

        fun cancelBind(bid: String, callback: HttpCallback) {
            val httpParams = httpParams
            httpParams.put("module", "MUserService.cancelBind")
            httpParams.put("bid", bid)
            post(BACK_URI + POST, httpParams, callback)
        }

        fun groupList(callback: HttpCallback) {
            val httpParams = httpParams
            httpParams.put("module", "MUserService.groupList")
            post(BACK_URI + POST, httpParams, callback)
        }

        fun addGroup(name: String, callback: HttpCallback) {
            val httpParams = httpParams
            httpParams.put("module", "MUserService.addGroup")
            httpParams.put("name", name)
            post(BACK_URI + POST, httpParams, callback)
        }

        fun editGroup(gid: String, name: String, callback: HttpCallback) {
            val httpParams = httpParams
            httpParams.put("module", "MUserService.editGroup")
            httpParams.put("gid", gid)
            httpParams.put("name", name)
            post(BACK_URI + POST, httpParams, callback)
        }

        fun userList(callback: HttpCallback) {
            val httpParams = httpParams
            httpParams.put("module", "MUserService.userList")
            post(BACK_URI + POST, httpParams, callback)
        }

        /**
         * Every field is put into the request, so a caller without a value for one must still pass
         * a string.
         */
        fun addSuser(gid: String, tel: String, name: String, idcard: String, jobno: String, img: String, des: String, callback: HttpCallback) {
            val httpParams = httpParams
            httpParams.put("module", "MUserService.addSuser")
            httpParams.put("gid", gid)
            httpParams.put("tel", tel)
            httpParams.put("name", name)
            httpParams.put("idcard", idcard)
            httpParams.put("jobno", jobno)
            httpParams.put("img", img)
            httpParams.put("des", des)
            post(BACK_URI + POST, httpParams, callback)
        }

        /**
         * Same field set as addSuser, plus uid.
         */
        fun editSuser(gid: String, uid: String, tel: String, name: String, idcard: String, jobno: String, img: String, des: String, callback: HttpCallback) {
            val httpParams = httpParams
            httpParams.put("module", "MUserService.editSuser")
            httpParams.put("gid", gid)
            httpParams.put("uid", uid)
            httpParams.put("tel", tel)
            httpParams.put("name", name)
            httpParams.put("idcard", idcard)
            httpParams.put("jobno", jobno)
            httpParams.put("img", img)
            httpParams.put("des", des)
            post(BACK_URI + POST, httpParams, callback)
        }

        fun bikeList(callback: HttpCallback) {
            val httpParams = httpParams
            httpParams.put("module", "MUserService.bikeList")
            post(BACK_URI + POST, httpParams, callback)
        }

        /**
         * Goes to the open post path instead of POST, so it can be called before any token exists.
         * The Cookie header is still attached, holding whatever UserUtil.getToken returns at that
         * moment.
         */
        fun loginByCode(tel: String, code: String, callback: HttpCallback) {
            val httpParams = httpParams
            httpParams.put("module", "UserService.loginBytel")
            httpParams.put("tel", tel)
            httpParams.put("code", code)
            post(URI + OPOST, httpParams, callback)
        }

        /**
         * Calls CodeService through the open GET path; sendCodeByToken below sends a c_token with
         * the phone number to the same service.
         */
        fun getToken(httpCallback: HttpCallback) {
            val httpParams = httpParams
            httpParams.put("module", "CodeService.getToken")
            get(URI + OGET, httpParams, httpCallback)
        }

        /**
         * Sends the phone number and the caller-supplied c_token through the open GET path.
         */
        fun sendCodeByToken(tel: String, c_token: String, httpCallback: HttpCallback) {
            val httpParams = httpParams
            httpParams.put("module", "CodeService.sendCodeByToken")
            httpParams.put("tel", tel)
            httpParams.put("c_token", c_token)
            get(URI + OGET, httpParams, httpCallback)
        }

        /**
         * User-side calls from here on post to URI + "/post" and carry the token cookie from
         * httpParams.
         */
        fun userState(callback: HttpCallback) {
            val httpParams = httpParams
            httpParams.put("module", "UserService.userstate")
            post(URI + POST, httpParams, callback)
        }

        fun acclog(callback: HttpCallback) {
            val httpParams = httpParams
            httpParams.put("module", "UserService.acclog")
            post(URI + POST, httpParams, callback)
        }

        fun setIcon(icon: String, callback: HttpCallback) {
            val httpParams = httpParams
            httpParams.put("module", "UserService.setIcon")
            httpParams.put("icon", icon)
            post(URI + POST, httpParams, callback)
        }

        fun myPoint(callback: HttpCallback) {
            val httpParams = httpParams
            httpParams.put("module", "UserService.myPoint")
            post(URI + POST, httpParams, callback)
        }

        fun scanCode(code: String, callback: HttpCallback) {
            val httpParams = httpParams
            httpParams.put("module", "BikeService.scanCode")
            httpParams.put("code", code)
            post(URI + POST, httpParams, callback)
        }

        /**
         * URI-side counterpart of arroundBike: the same module suffix under BikeService, with no
         * type field.
         */
        fun aroundBike(lat: String, lng: String, callback: HttpCallback) {
            val httpParams = httpParams
            httpParams.put("module", "BikeService.arroundBike")
            httpParams.put("lat", lat)
            httpParams.put("lng", lng)
            post(URI + POST, httpParams, callback)
        }

        fun createOrder(bid: String, deviceid: String, callback: HttpCallback) {
            val httpParams = httpParams
            httpParams.put("module", "BikeService.createOrder")
            httpParams.put("bid", bid)
            httpParams.put("deviceid", deviceid)
            post(URI + POST, httpParams, callback)
        }

        fun requestBike(deviceid: String, callback: HttpCallback) {
            val httpParams = httpParams
            httpParams.put("module", "BikeService.requestBike")
            httpParams.put("deviceid", deviceid)
            post(URI + POST, httpParams, callback)
        }

        /**
         * URI-side opratebike: no device id is sent, only op and code.
         */
        fun opratebike(op: String, code: String, callback: HttpCallback) {
            val httpParams = httpParams
            httpParams.put("module", "BikeService.opratebike")
            httpParams.put("op", op)
            httpParams.put("code", code)
            post(URI + POST, httpParams, callback)
        }

        fun findbike(callback: HttpCallback) {
            val httpParams = httpParams
            httpParams.put("module", "BikeService.findbike")
            post(URI + POST, httpParams, callback)
        }

        fun responBike(state: String, callback: HttpCallback) {
            val httpParams = httpParams
            httpParams.put("module", "BikeService.responBike")
            httpParams.put("state", state)
            post(URI + POST, httpParams, callback)
        }

        fun signin(callback: HttpCallback) {
            val httpParams = httpParams
            httpParams.put("module", "UserService.signin")
            post(URI + POST, httpParams, callback)
        }

        /**
         * Routed at call time: UserUtil.isOutlets() decides between MUserService.userinfo on
         * BACK_URI and UserService.userinfo on URI. The dual-routed methods below follow the same
         * pattern and read the flag again on each call.
         */
        fun userInfo(callback: HttpCallback) {
            val httpParams = httpParams
            if (UserUtil.isOutlets()) {
                httpParams.put("module", "MUserService.userinfo")
                post(BACK_URI + POST, httpParams, callback)
            } else {
                httpParams.put("module", "UserService.userinfo")
                post(URI + POST, httpParams, callback)
            }
        }

        /**
         * The shared fields are put before the branch, so both modules receive des and all three
         * image fields; only the module name and the base URI differ.
         */
        fun feedback(des: String, img: String, img1: String, img2: String, callback: HttpCallback) {
            val httpParams = httpParams
            httpParams.put("des", des)
            httpParams.put("img", img)
            httpParams.put("img1", img1)
            httpParams.put("img2", img2)
            if (UserUtil.isOutlets()) {
                httpParams.put("module", "MUserService.mfeedback")
                post(BACK_URI + POST, httpParams, callback)
            } else {
                httpParams.put("module", "UserService.feedback")
                post(URI + POST, httpParams, callback)
            }
        }

        fun pushmsg(callback: HttpCallback) {
            val httpParams = httpParams
            if (UserUtil.isOutlets()) {
                httpParams.put("module", "MUserService.pushmsg")
                post(BACK_URI + POST, httpParams, callback)
            } else {
                httpParams.put("module", "UserService.pushmsg")
                post(URI + POST, httpParams, callback)
            }
        }

        /**
         * The user-side branch goes to PayService rather than UserService.
         */
        fun payParams(callback: HttpCallback) {
            val httpParams = httpParams
            if (UserUtil.isOutlets()) {
                httpParams.put("module", "MUserService.payParams")
                post(BACK_URI + POST, httpParams, callback)
            } else {
                httpParams.put("module", "PayService.payParams")
                post(URI + POST, httpParams, callback)
            }
        }

        fun bikeInfo(deviceid: String, callback: HttpCallback) {
            val httpParams = httpParams
            httpParams.put("deviceid", deviceid)
            if (UserUtil.isOutlets()) {
                httpParams.put("module", "MUserService.bikeInfo")
                post(BACK_URI + POST, httpParams, callback)
            } else {
                httpParams.put("module", "BikeService.bikeInfo")
                post(URI + POST, httpParams, callback)
            }
        }

        /**
         * The deviceid argument is sent under the key bid, not deviceid; ptype, price and cid go
         * out unchanged on either branch.
         */
        fun createPayBalance(ptype: String, price: String, deviceid: String, cid: String, callback: HttpCallback) {
            val httpParams = httpParams
            httpParams.put("ptype", ptype)
            httpParams.put("bid", deviceid)
            httpParams.put("price", price)
            httpParams.put("cid", cid)
            if (UserUtil.isOutlets()) {
                httpParams.put("module", "MUserService.createPayBalance")
                post(BACK_URI + POST, httpParams, callback)
            } else {
                httpParams.put("module", "PayService.createPayBalance")
                post(URI + POST, httpParams, callback)
            }

        }

        fun myCoupon(state: String, callback: HttpCallback) {
            val httpParams = httpParams
            httpParams.put("state", state)
            if (UserUtil.isOutlets()) {
                httpParams.put("module", "MUserService.myCoupon")
                post(BACK_URI + POST, httpParams, callback)
            } else {
                httpParams.put("module", "UserService.myCoupon")
                post(URI + POST, httpParams, callback)
            }
        }

        /**
         * Not dual-routed: it always posts MUserService.createPayBalanceBatch to BACK_URI,
         * whatever isOutlets returns. bids is a single string, so any set of ids must be joined by
         * the caller.
         */
        fun createPayBalanceBatch(ptype: String, price: String, bids: String, cid: String, callback: HttpCallback) {
            val httpParams = httpParams
            httpParams.put("ptype", ptype)
            httpParams.put("bids", bids)
            httpParams.put("price", price)
            httpParams.put("cid", cid)
            httpParams.put("module", "MUserService.createPayBalanceBatch")
            post(BACK_URI + POST, httpParams, callback)

        }

        fun leaderBoard(state: String, callback: HttpCallback) {
            val httpParams = httpParams
            httpParams.put("state", state)
            if (UserUtil.isOutlets()) {
                httpParams.put("module", "MUserService.leaderBoard")
                post(BACK_URI + POST, httpParams, callback)
            } else {
                httpParams.put("module", "UserService.leaderBoard")
                post(URI + POST, httpParams, callback)
            }
        }

        /**
         * date is sent on both branches, but uid only on the back-end branch; the user-side module
         * is myWday, so the uid argument is ignored there.
         */
        fun wday(uid: String, date: String, callback: HttpCallback) {
            val httpParams = httpParams
            httpParams.put("date", date)
            if (UserUtil.isOutlets()) {
                httpParams.put("uid", uid)
                httpParams.put("module", "MUserService.wday")
                post(BACK_URI + POST, httpParams, callback)
            } else {
                httpParams.put("module", "UserService.myWday")
                post(URI + POST, httpParams, callback)
            }
        }

        /**
         * As in wday, uid reaches only MUserService.route; the user-side branch posts
         * UserService.myRoute with no extra fields.
         */
        fun route(uid: String, callback: HttpCallback) {
            val httpParams = httpParams
            if (UserUtil.isOutlets()) {
                httpParams.put("uid", uid)
                httpParams.put("module", "MUserService.route")
                post(BACK_URI + POST, httpParams, callback)
            } else {
                httpParams.put("module", "UserService.myRoute")
                post(URI + POST, httpParams, callback)
            }
        }

        fun routeInfo(rid: String, callback: HttpCallback) {
            val httpParams = httpParams
            httpParams.put("rid", rid)
            if (UserUtil.isOutlets()) {
                httpParams.put("module", "MUserService.routeInfo")
                post(BACK_URI + POST, httpParams, callback)
            } else {
                httpParams.put("module", "UserService.routeInfo")
                post(URI + POST, httpParams, callback)
            }
        }

        /**
         * The coordinates are sent on both branches; the user side asks BikeService and the back
         * end asks MUserService.
         */
        fun forbidArea(lat: String, lng: String, callback: HttpCallback) {
            val httpParams = httpParams
            httpParams.put("lat", lat)
            httpParams.put("lng", lng)
            if (UserUtil.isOutlets()) {
                httpParams.put("module", "MUserService.forbidArea")
                post(BACK_URI + POST, httpParams, callback)
            } else {
                httpParams.put("module", "BikeService.forbidArea")
                post(URI + POST, httpParams, callback)
            }
        }

        /**
         * Reads the config through the open GET path, like getToken.
         */
        fun appconfig(callback: HttpCallback) {
            val httpParams = httpParams
            httpParams.put("module", "UserService.appconfig")
            get(URI + OGET, httpParams, callback)
        }

        /**
         * Multipart POST to URI + "/upload" with the folder concatenated into the query string as
         * given. The file goes under the key "file", next to the token cookie header, with the
         * same 10 second timeout as the other requests.
         */
        fun uploadImg(folder: String, file: File, handler: HttpCallback) {
            val httpParams = httpParams
            httpParams.put("file", file)
            RxVolley.Builder()
                    .url("$URI/upload?folder=$folder")
                    .timeout(10 * 1000)
                    .params(httpParams)
                    .httpMethod(RxVolley.Method.POST)
                    .callback(handler)
                    .doTask()
        }

        /**
         * Each file goes in under its own file name as the key, so files with the same name share
         * a key in the params. An empty list still sends the request, carrying only the cookie
         * header.
         */
        fun uploadImgs(folder: String, files: List<File>, handler: HttpCallback) {
            val httpParams = httpParams
            for (file in files) {
                httpParams.put(file.name, file)
            }
            RxVolley.Builder()
                    .url("$URI/uploadByFiles?folder=$folder")
                    .timeout(10 * 1000)//10s
                    .params(httpParams)
                    .httpMethod(RxVolley.Method.POST)
                    .callback(handler)
                    .doTask()
        }


        /**
         * 静态内部类
         */
        abstract class PostHttpCallback @JvmOverloads constructor(isShow: Boolean = true) : HttpCallback() {
            /**
             * The activity in front when the callback is constructed, kept for the callback's
             * lifetime. It hosts the loading dialog and launches LoginActivity on state 503, so
             * the callback must be created while an activity is current.
             */
            private val mContext: Context
            /**
             * Copied from the constructor argument. When false, no dialog is built and
             * onPreStart/onFinish return early, so the !! on tipDialog is never reached while it
             * is null.
             */
            private var isShow: Boolean = false
            private var tipDialog: QMUITipDialog? = null

            /**
             * Receives whatever fastjson produced for the data field of a state 000 reply, or null
             * when the reply has no data field.
             */
            abstract fun onSuccess(any: Any?)

            /**
             * Builds the loading dialog up front when isShow is true, so onPreStart only has to
             * show it.
             */
            init {
                this.mContext = AppManager.getAppManager().currentActivity()
                this.isShow = isShow
                if (isShow) {
                    tipDialog = QMUITipDialog.Builder(mContext)
                            .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                            .create()
                }
            }

            /**
             * Called before the request starts. It shows the dialog only if it is not already
             * visible, so overlapping starts do not stack. An exception, such as showing a dialog
             * on a finished activity, is printed and swallowed so the request still goes ahead.
             */
            override fun onPreStart() {
                super.onPreStart()
                try {
                    if (!isShow) return
                    if (!tipDialog!!.isShowing) {
                        tipDialog!!.show()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            /**
             * Hides the dialog when the request ends, whether it succeeded or failed; errors are
             * swallowed as in onPreStart.
             */
            override fun onFinish() {
                super.onFinish()
                try {
                    if (!isShow) return
                    if (tipDialog!!.isShowing) {
                        tipDialog!!.cancel()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            /**
             * Picks between two toasts by comparing strMsg with the exact text "NoConnection
             * error"; any other message, null included, gets the generic connection toast. It then
             * logs the code and message and lets HttpCallback's own handling run.
             */
            override fun onFailure(errorNo: Int, strMsg: String?) {
                if ("NoConnection error" == strMsg) {
                    ToastUtil.showShort("暂无网络，请检查网络连接...")
                } else {
                    ToastUtil.showShort("连接异常，请检查网络...")
                }
                LogUtil.d(errorNo.toString() + " " + strMsg)
                super.onFailure(errorNo, strMsg)
            }

            /**
             * By default shows msg as a short toast; override it to show the message differently
             * or to suppress it.
             */
            open fun onMessage(msg: String) {
                ToastUtil.showShort(msg)
            }

            /**
             * Empty hook for subclasses. It is called only for state 001 with a non-empty msg, and
             * only after onMessage.
             */
            open fun onError(msg: String) {

            }

            /**
             * Parses the body as a JSON object and dispatches on its state field read as text.
             * Example: {"state":"000","data":{...},"msg":"ok"} calls onSuccess with the data
             * value, then onMessage("ok"). An empty or null body does nothing. Because the
             * subclass's onSuccess runs inside the try, an exception it throws is also caught here
             * and shown as a data error toast.
             */
            override fun onSuccess(t: String?) {
                if (!TextUtils.isEmpty(t)) {
                    LogUtil.json(t)
                    try {
                        // The anonymous TypeReference subclass carries the generic map type to
                        // fastjson, which needs it because type arguments are erased at run time.
                        val map = JSON.parseObject<HashMap<String, Any>>(t, object : TypeReference<HashMap<String, Any>>() {

                        })
                        // Compares state as text against the codes below; any other value falls
                        // into the empty else branch and is ignored.
                        when (DataUtil.getString(map["state"])) {
                            "000" -> {
                                onSuccess(map["data"])
                                // The message is shown only after onSuccess has returned, so the
                                // success handler runs before any toast appears.
                                val msg = DataUtil.getString(map["msg"])
                                if (!TextUtils.isEmpty(msg)) {
                                    onMessage(msg)
                                }

                            }
                            "001" -> {
                                // For state 001, an empty msg means neither onMessage nor onError
                                // is called.
                                val message = DataUtil.getString(map["msg"])
                                if (!TextUtils.isEmpty(message)) {
                                    onMessage(message)
                                    onError(message)
                                }

                            }
                            "503" ->
                                if (UserUtil.isLogin()) {
                                    // State 503 with a logged-in user clears the session, opens
                                    // LoginActivity from the captured activity, then closes every
                                    // activity tracked by AppManager; when the user is not logged
                                    // in, the reply is ignored.
                                    UserUtil.logout()
                                    val intent = Intent(mContext, LoginActivity::class.java)
                                    mContext.startActivity(intent)
                                    AppManager.getAppManager().finishAllActivity()
                                }
                            "500" -> ToastUtil.showShort("连接异常，请检查网络...")

                            else -> {
                            }
                        }
                    } catch (e: Exception) {
                        // Reached for malformed JSON, a body that is not a JSON object, or any
                        // exception from the subclass handlers; the toast appends the exception
                        // message.
                        e.printStackTrace()
                        ToastUtil.showShort("数据异常:" + e.message)
                    }

                }
            }
        }
    }
}
