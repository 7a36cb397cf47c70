/*
 * Checks whether the GPS location provider is enabled and, if it is not, uses a QMUI dialog to ask
 * whether to open the system location settings. Cancel only dismisses the dialog. Confirm starts
 * the settings screen for a result under REQUEST_CODE, so the calling activity can spot the return
 * in onActivityResult and check again.
 */
package cn.calnovo.ty.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;

public class GpsUtil {

    public static final int REQUEST_CODE = 16;

    public static void initGPS(final Activity activity){
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked; when it is already on, no dialog is shown.
        boolean ok = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if(!ok){
            new QMUIDialog.MessageDialogBuilder(activity)
                    .setTitle("温馨提示")
                    .setMessage("定位未打开,是否打开设置界面")
                    .addAction("取消", new QMUIDialogAction.ActionListener() {
                        @Override
                        public void onClick(QMUIDialog dialog, int index) {
                            dialog.dismiss();
                        }
                    })
                    .addAction("确定", new QMUIDialogAction.ActionListener() {
                        @Override
                        public void onClick(QMUIDialog dialog, int index) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            activity.startActivityForResult(intent,REQUEST_CODE);
                        }
                    })
                    .show();
        }
    }
}
