/*
 * Both buttons go through CameraHelper, which hands its bitmap to the listener set in onCreate.
 * That listener decodes the bitmap here on the spot and either returns the text or asks for
 * another try. The helper learns of each camera or gallery result only because onActivityResult
 * passes the result on to it, so that call must stay for either button to work.
 */
package cn.calnovo.ty.ui.express

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View

import cn.calnovo.ty.R
import cn.calnovo.ty.support.BaseActivity
import cn.calnovo.ty.util.CameraHelper
import cn.calnovo.ty.util.ToastUtil

import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * Reads a bike's QR code from a photo or a gallery picture. A decoded code goes back to the caller
 * as RESULT_OK with the text in the "code" extra; a picture without a readable code shows a toast
 * and the screen stays.
 */
class ScanActivity : BaseActivity() {

    /**
     * lateinit: set in onCreate, before any button or result can reach it.
     */
    private lateinit var mCameraHelper: CameraHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan)
        setAppTitle("扫码用车")
        mCameraHelper = CameraHelper(this)
        mCameraHelper.setCameraListen(object : CameraHelper.CameraListen {
            override fun onBackBitmap(bitmap: Bitmap) {
                val code = decode(bitmap)
                if (code == null) {
                    ToastUtil.showShort("未识别到二维码，请重试")
                } else {
                    setResult(RESULT_OK, Intent().putExtra("code", code))
                    finish()
                }
            }
        })
        findViewById<View>(R.id.btnScanCamera).setOnClickListener { mCameraHelper.openCamera() }
        findViewById<View>(R.id.btnScanGallery).setOnClickListener { mCameraHelper.openGallery() }
    }

    /**
     * The QR code's text, or null when the picture holds none that zxing can read.
     */
    private fun decode(bitmap: Bitmap): String? {
        // getPixels fills the array with ARGB values row by row, the form RGBLuminanceSource
        // expects; a 1024×768 picture needs 786,432 ints.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        return try {
            // TRY_HARDER makes zxing search more thoroughly at the cost of time. A missing code
            // and checksum or format errors all throw and become null.
            QRCodeReader().decode(image, mapOf(DecodeHintType.TRY_HARDER to true)).text
        } catch (e: Exception) {
            null
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        mCameraHelper.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }
}
