/*
 * Lets the user sign in either as an institution, with account and password, or as a courier, with
 * phone number and SMS code; the two tabs switch the form and set mIsOutlets. Requesting a code
 * starts a 60 s countdown on the request link, then fetches a token and passes it to getCode,
 * which asks the server to send the code. The login button checks the current form's inputs, calls
 * the matching ApiService login, stores the reply through UserUtil.login and opens the matching
 * main screen. The countdown is cancelled in onDestroy.
 */
package cn.calnovo.ty.ui

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import cn.calnovo.ty.R
import cn.calnovo.ty.common.ApiService
import cn.calnovo.ty.support.BaseActivity
import cn.calnovo.ty.ui.express.MainActivity as ExpressMainActivity
import cn.calnovo.ty.ui.outlets.MainActivity
import cn.calnovo.ty.util.ConfigUtil
import cn.calnovo.ty.util.DataUtil
import cn.calnovo.ty.util.ToastUtil
import cn.calnovo.ty.util.UiHelper
import cn.calnovo.ty.util.UserUtil
import com.qmuiteam.qmui.util.QMUIStatusBarHelper

/**
 * 登录页面
 */
class LoginActivity : BaseActivity() {

    /**
     * Created once in onCreate and started on each code request; onDestroy relies on onCreate
     * having set it.
     */
    private lateinit var mTimeCount: TimeCount //验证码倒计时

    /**
     * Starts false, so the courier form is the first mode. Only the two tab handlers change it,
     * and the login button reads it to choose which fields to check and which API to call.
     */
    internal var mIsOutlets = false         //是机构登录，还是快递登录

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        QMUIStatusBarHelper.setStatusBarLightMode(this)

        mTimeCount = TimeCount(60_000, 1_000) //总时间60s，间隔1s

        initEvent()
    }

    private fun initEvent() {
        //切换登录方式
        findViewById<View>(R.id.tvLoginExpress).setOnClickListener {
            // Each tab shows its own marker and form and hides the other pair, which keeps the
            // visible form in step with mIsOutlets.
            mIsOutlets = false
            findViewById<View>(R.id.viewLoginExpress).visibility = View.VISIBLE
            findViewById<View>(R.id.viewLoginOutlets).visibility = View.GONE
            findViewById<View>(R.id.layoutLoginExpress).visibility = View.VISIBLE
            findViewById<View>(R.id.layoutLoginOutlets).visibility = View.GONE
        }
        findViewById<View>(R.id.tvLoginOutlets).setOnClickListener {
            mIsOutlets = true
            findViewById<View>(R.id.viewLoginExpress).visibility = View.GONE
            findViewById<View>(R.id.viewLoginOutlets).visibility = View.VISIBLE
            findViewById<View>(R.id.layoutLoginExpress).visibility = View.GONE
            findViewById<View>(R.id.layoutLoginOutlets).visibility = View.VISIBLE
        }
        //短信验证码获取
        findViewById<TextView>(R.id.tvExpressGetPwd).setOnClickListener {
            val tel = findViewById<EditText>(R.id.etExpressTel).text.toString().trim()
            if (TextUtils.isEmpty(tel)) {
                ToastUtil.showShort("请输入登录手机号")
            } else {
                // The countdown starts before the token request and does not wait for its result,
                // so the link stays locked for 60 s even if no code is sent.
                mTimeCount.start()
                //获取token
                ApiService.getToken(object : ApiService.Companion.PostHttpCallback() {
                    // The token arrives as the success value and is turned into a string for the
                    // second call, together with the phone number read when the link was tapped.
                    override fun onSuccess(any: Any?) {
                        //获取验证码
                        getCode(tel, DataUtil.getString(any))
                    }
                })
            }
        }
        //联系客服
        findViewById<TextView>(R.id.tvService).setOnClickListener {
            UiHelper.openWeb(this@LoginActivity, ConfigUtil.getService())
        }
        // Checks run in a fixed order: first field, second field, then the agreement box. The
        // first failure shows a toast and returns without sending a request.
        findViewById<TextView>(R.id.btnLogin).setOnClickListener {
            if (mIsOutlets) {
                //机构登录
                val account = findViewById<EditText>(R.id.etOutletsTel).text.toString().trim()
                if (TextUtils.isEmpty(account)) {
                    ToastUtil.showShort("请输入登录账户")
                    return@setOnClickListener
                }
                val pwd = findViewById<EditText>(R.id.etOutletsPwd).text.toString().trim()
                if (TextUtils.isEmpty(pwd)) {
                    ToastUtil.showShort("请输入账户密码")
                    return@setOnClickListener
                }
                if (!findViewById<CheckBox>(R.id.cbLogin).isChecked) {
                    ToastUtil.showShort("请认真阅读用户协议")
                    return@setOnClickListener
                }
                //登录
                ApiService.loginBypwd(account, pwd, object : ApiService.Companion.PostHttpCallback() {
                    override fun onSuccess(any: Any?) {
                        // true marks the institution login, matching mIsOutlets. finish() after
                        // starting the main screen takes the login page off the back stack.
                        UserUtil.login(true, any as Map<String, Any>)
                        startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                        finish()
                    }
                })
            } else {
                //快递登录
                val tel = findViewById<EditText>(R.id.etExpressTel).text.toString().trim()
                if (TextUtils.isEmpty(tel)) {
                    ToastUtil.showShort("请输入登录手机号")
                    return@setOnClickListener
                }
                val pwd = findViewById<EditText>(R.id.etExpressPwd).text.toString().trim()
                if (TextUtils.isEmpty(pwd)) {
                    ToastUtil.showShort("请输入短信验证码")
                    return@setOnClickListener
                }
                if (!findViewById<CheckBox>(R.id.cbLogin).isChecked) {
                    ToastUtil.showShort("请认真阅读用户协议")
                    return@setOnClickListener
                }
                //登录
                ApiService.loginByCode(tel, pwd, object : ApiService.Companion.PostHttpCallback() {
                    override fun onSuccess(any: Any?) {
                        // false marks the courier login.
                        UserUtil.login(false, any as Map<String, Any>)
                        startActivity(Intent(this@LoginActivity, ExpressMainActivity::class.java))
                        finish()
                    }
                })
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A countdown still running would go on touching this finished screen.
        mTimeCount.cancel()
    }

    /**
     * 重新计时
     */
    inner class TimeCount
    /**
     * @param millisInFuture 总计时时间
     * @param countDownInterval 时间间隔
     */
    (millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

        // Greys and locks the link while counting. Whole seconds come from integer division, so
        // 59500 ms remaining shows as 59s.
        override fun onTick(millisUntilFinished: Long) {
            findViewById<TextView>(R.id.tvExpressGetPwd)!!.setTextColor(0xFFD5D5D5.toInt())
            findViewById<TextView>(R.id.tvExpressGetPwd)!!.isClickable = false
            findViewById<TextView>(R.id.tvExpressGetPwd)!!.text = (millisUntilFinished / 1000).toString() + "s" + "后重新获取"
        }

        override fun onFinish() {//计时完毕时触发
            // Restores the accent colour and clickability so that a new code can be requested.
            findViewById<TextView>(R.id.tvExpressGetPwd)!!.text = "重新获取"
            findViewById<TextView>(R.id.tvExpressGetPwd)!!.setTextColor(resources.getColor(R.color.colorAccent))
            findViewById<TextView>(R.id.tvExpressGetPwd)!!.isClickable = true
        }

    }

    /**
     * 获取验证码
     */
    internal fun getCode(tel: String, token: String) {
        // This is the second step of the token-then-code chain, and nothing is done with the
        // reply.
        ApiService.sendCodeByToken(tel, token, object : ApiService.Companion.PostHttpCallback() {
            override fun onSuccess(any: Any?) {
            }
        })
    }
}
