/*
 * Opens a bottom sheet for choosing where the new avatar comes from and hands the choice to the
 * activity's CameraHelper. Nothing else happens here, because the picture comes back through the
 * helper's listener.
 */
package cn.calnovo.ty.ui.express

import android.view.View

import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet

class HeadClickListener(private val activity: MainActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        // A new sheet is built on every tap, so no dialog state carries over from one tap to the
        // next.
        QMUIBottomSheet.BottomListSheetBuilder(activity)
                .addItem("拍照")
                .addItem("从相册选择")
                .setOnSheetItemClickListener { dialog, itemView, position, tag ->
                    dialog.dismiss()
                    // Positions follow addItem order: 0 is the first item (camera), 1 the gallery,
                    // and any other position does nothing. The sheet is dismissed before either
                    // opens.
                    if (position == 0) {
                        activity.mCameraHelper.openCamera()
                    } else if (position == 1) {
                        activity.mCameraHelper.openGallery()
                    }
                }
                .build().show()
    }

}
