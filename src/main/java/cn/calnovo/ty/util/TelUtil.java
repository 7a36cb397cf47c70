/*
 * Shows a two-button confirmation before handing the customer-service number to the phone dialer.
 * The number is read from resources once and used both in the message and in the tel: Uri, so the
 * two always match.
 */
package cn.calnovo.ty.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;

import cn.calnovo.ty.R;

public class TelUtil {

    /**
     * Asks whether to call customer service; confirming opens the dialer with the service number
     * (R.string.service_tel) filled in, so the user still places the call.
     */
    public static void telDialog400(final Activity activity) {
        final String tel = activity.getString(R.string.service_tel);
        new QMUIDialog.MessageDialogBuilder(activity)
                .setTitle("联系客服")
                .setMessage("是否拨打客服电话 " + tel + "？")
                .addAction("取消", new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int index) {
                        // The first action only closes the dialog.
                        dialog.dismiss();
                    }
                })
                .addAction("拨打", new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int index) {
                        dialog.dismiss();
                        // ACTION_DIAL only fills in the dialer and needs no call permission; the
                        // tel: prefix makes the dialer treat the string as a phone number.
                        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel)));
                    }
                })
                .show();
    }
}
