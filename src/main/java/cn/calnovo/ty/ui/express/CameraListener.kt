/*
 * Receives the picture CameraHelper returns on the express main screen and chains three steps:
 * write it to a local file, upload that file, then set the uploaded path as the user's icon. Each
 * request starts only from the previous one's onSuccess, so a failed upload leaves the icon
 * unchanged.
 */
package cn.calnovo.ty.ui.express

import android.graphics.Bitmap

import cn.calnovo.ty.R
import cn.calnovo.ty.common.ApiService
import cn.calnovo.ty.util.BitmapUtil
import cn.calnovo.ty.util.CameraHelper
import cn.calnovo.ty.util.DataUtil
import cn.calnovo.ty.util.FileStorage

import java.io.FileOutputStream

/**
 * Takes the drawer avatar's new picture as UserInfoActivity does: compresses it into a fresh icon
 * file, uploads it, sets the returned path as the icon, then refreshes the drawer header.
 */
class CameraListener(private val activity: MainActivity) : CameraHelper.CameraListen {

    override fun onBackBitmap(bitmap: Bitmap) {
        activity.imagePath = FileStorage().createIconFile()
        try {
            FileOutputStream(activity.imagePath).use {
                // Quality 100 keeps JPEG loss small; the size cut comes from doCompressImage,
                // which caps the longer side at 1024 pixels.
                BitmapUtil.doCompressImage(bitmap)!!.compress(Bitmap.CompressFormat.JPEG, 100, it)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        ApiService.uploadImg("icon", activity.imagePath!!, object : ApiService.Companion.PostHttpCallback() {

            override fun onSuccess(any: Any?) {
                ApiService.setIcon(DataUtil.getString(any), object : ApiService.Companion.PostHttpCallback() {

                    override fun onSuccess(any: Any?) {
                        // The drawer is open already: its own listener refreshes the header.
                        UserInfoClickListener(activity).onClick(activity.findViewById(R.id.ivUserInfo))
                    }
                })
            }
        })
    }

}
