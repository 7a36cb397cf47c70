/*
 * Shows the signed-in user's profile screen and keeps it in step with the server. The screen shows
 * the avatar, phone, points, outlet, ride figures and a sign-in button, and it links out to the
 * other account screens. initData fetches the user info, stores it in UserUtil, and then
 * setUserInfo redraws the views from that cache. Changing the avatar goes through CameraHelper:
 * the user picks from the camera or the gallery, CameraHelper delivers a cropped bitmap, and the
 * bitmap is saved as a file, uploaded, and set as the icon before initData runs again. Activity
 * results must be forwarded to CameraHelper for that bitmap to arrive.
 */
package cn.calnovo.ty.ui.express

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import cn.calnovo.ty.R
import cn.calnovo.ty.common.ApiService
import cn.calnovo.ty.support.BaseActivity
import cn.calnovo.ty.ui.MessageActivity
import cn.calnovo.ty.ui.MyRouteActivity
import cn.calnovo.ty.ui.SettingActivity
import cn.calnovo.ty.ui.WorkTableActivity
import cn.calnovo.ty.util.BitmapUtil
import cn.calnovo.ty.util.CameraHelper
import cn.calnovo.ty.util.DataUtil
import cn.calnovo.ty.util.FileStorage
import cn.calnovo.ty.util.TelUtil
import cn.calnovo.ty.util.ToastUtil
import cn.calnovo.ty.util.UserUtil
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet
import kotlinx.android.synthetic.main.activity_user_info.*
import java.io.File
import java.io.FileOutputStream

class UserInfoActivity : BaseActivity() {

    /**
     * Set in onCreate before initEvent attaches the avatar click listener, so every later use
     * finds it initialised.
     */
    private lateinit var mCameraHelper: CameraHelper

    /**
     * Holds the file written for the most recent avatar pick. A new file replaces it on each pick.
     */
    var imagePath: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_info)

        mCameraHelper = CameraHelper(this)
        // Cropping is turned on, so the listener gets the cropped image rather than the raw
        // capture.
        mCameraHelper.setCrop(true)
        mCameraHelper.setCameraListen(object : CameraHelper.CameraListen {
            override fun onBackBitmap(bitmap: Bitmap) {
                imagePath = FileStorage().createIconFile()
                val fos: FileOutputStream
                try {
                    var compressed: Bitmap?
                    compressed = BitmapUtil.doCompressImage(bitmap)
                    fos = FileOutputStream(imagePath)
                    // The compressed bitmap is written as JPEG at quality 100. Any exception here
                    // is only logged, and the upload below still runs with imagePath.
                    compressed!!.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                    fos.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // Two requests run in a chain. The upload's result is turned into a string and
                // passed to setIcon. Only after setIcon succeeds does initData reload the profile,
                // so the new avatar appears.
                ApiService.uploadImg("icon", imagePath!!, object : ApiService.Companion.PostHttpCallback() {
                    override fun onSuccess(any: Any?) {
                        ApiService.setIcon(DataUtil.getString(any), object : ApiService.Companion.PostHttpCallback() {
                            override fun onSuccess(any: Any?) {
                                initData()
                            }
                        })
                    }
                })

            }
        })

        initData()
        initEvent()
    }

    override fun onResume() {
        super.onResume()
    }

    internal fun initData() {
        //填充界面基本数据
        ApiService.userInfo(object : ApiService.Companion.PostHttpCallback(false) {
            override fun onSuccess(any: Any?) {
                // The response is cast to a map without a check, so anything else would throw a
                // ClassCastException here.
                UserUtil.setUserInfo(any as Map<String, Any>)
            }

            override fun onFinish() {
                super.onFinish()
                // The redraw runs in onFinish rather than onSuccess. The views are therefore drawn
                // from whatever UserUtil holds once the request ends.
                setUserInfo()
            }
        })
    }

    private fun setUserInfo() {
        val userInfo = UserUtil.getUserInfo()
        ApiService.setImg(DataUtil.getString(userInfo["icon"]), this.ivHead, R.mipmap.icon_user_head80)
        // The phone number is read from getUserMap, not from the userInfo map that the other
        // fields use.
        tvTel.text = DataUtil.getString(UserUtil.getUserMap()["tel"])
        tvIntegral.text = "我的积分：" + DataUtil.getString(userInfo["score"])
        tvSite.text = "所属网点：" + DataUtil.getString(userInfo["uname"])
        tv_total_riding.text = DataUtil.getString(userInfo["milleage"])
        tv_saving_carbon.text = DataUtil.getString(userInfo["cmilleage"])
        tv_saving_fare.text = DataUtil.getString(userInfo["time"])

        // When already signed in, the click listener is removed so taps do nothing. Otherwise a
        // tap calls signin and then initData, and the redraw switches the label once the fetched
        // flag is true.
        if (DataUtil.getBoolean(userInfo["signin"])) {
            tvSign!!.text = "已签到"
            tvSign!!.setOnClickListener(null)
        } else {
            tvSign!!.text = "签到"
            tvSign!!.setOnClickListener {
                ApiService.signin(object : ApiService.Companion.PostHttpCallback() {
                    override fun onSuccess(any: Any?) {
                        initData()
                    }
                })
            }
        }
    }

    private fun initEvent() {

        findViewById<View>(R.id.tvBack).setOnClickListener { onBackPressed() }

        tvWallet.setOnClickListener {
            // The wallet opens for any device id other than "0". When the id is "0", a toast asks
            // the user to bind a vehicle first.
            if ("0" != UserUtil.getDeviceId()) {
                startActivity(Intent(this@UserInfoActivity, CarWalletActivity::class.java))
            } else {
                ToastUtil.showShort("请先绑定车辆")
            }
        }

        tvNews.setOnClickListener { startActivity(Intent(this@UserInfoActivity, MessageActivity::class.java)) }

        tvSetting.setOnClickListener { startActivity(Intent(this@UserInfoActivity, SettingActivity::class.java)) }

        tvService.setOnClickListener { TelUtil.telDialog400(this@UserInfoActivity) }

        tvFeedback.setOnClickListener { startActivity(Intent(this@UserInfoActivity, FeedbackActivity::class.java)) }

        tvIntegral.setOnClickListener { startActivity(Intent(this@UserInfoActivity, MyPointActivity::class.java)) }

        tvStroke.setOnClickListener {
            val intent = Intent(this@UserInfoActivity, MyRouteActivity::class.java)
            intent.putExtra("uid", "")
            startActivity(intent)
        }

        tvWork.setOnClickListener {
            val intent = Intent(this@UserInfoActivity, WorkTableActivity::class.java)
            // The name comes from the cached user info, as last stored by initData.
            intent.putExtra("name", DataUtil.getString(UserUtil.getUserInfo()["name"]))
            intent.putExtra("uid", "")
            startActivity(intent)
        }

        ivHead.setOnClickListener { view ->
            val sheet = QMUIBottomSheet.BottomListSheetBuilder(this@UserInfoActivity)
                    .addItem("拍照")
                    .addItem("从相册选择")
                    .setOnSheetItemClickListener { dialog, itemView, position, tag ->
                        dialog.dismiss()
                        // Positions follow the order of addItem: 0 is the camera and 1 is the
                        // gallery.
                        if (position == 0) {
                            mCameraHelper!!.openCamera()

                        } else if (position == 1) {
                            mCameraHelper!!.openGallery()
                        }
                    }
                    .build()
            sheet.show()
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The result goes to CameraHelper first, and through it the picked or cropped image
        // reaches onBackBitmap.
        mCameraHelper!!.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

}
