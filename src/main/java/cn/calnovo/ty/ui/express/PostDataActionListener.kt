/*
 * Dismiss-only dialog button; the index argument is ignored, so the same listener fits a button in
 * any position.
 */
package cn.calnovo.ty.ui.express

import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction

/**
 * Stateless action that only closes the dialog, so one shared instance serves every dialog.
 */
object PostDataActionListener : QMUIDialogAction.ActionListener {

    override fun onClick(dialog: QMUIDialog, index: Int) {
        dialog.dismiss()
    }

}
