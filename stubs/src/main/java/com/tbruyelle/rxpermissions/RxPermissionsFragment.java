/* Stand-in for RxPermissions' headless fragment (not served by any registry here): only what RxPermissions needs. */
package com.tbruyelle.rxpermissions;

import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;

import rx.Observable;
import rx.subjects.AsyncSubject;

/**
 * Asks for permissions and receives the answer, which the activity passes on to its fragments;
 * removes itself once answered. The answer is kept for subscribers that come late.
 */
public class RxPermissionsFragment extends Fragment {

    static final String TAG = "RxPermissionsFragment";
    private static final int REQUEST_CODE = 42;

    private final AsyncSubject<Boolean> mResult = AsyncSubject.create();

    Observable<Boolean> request(String[] permissions) {
        requestPermissions(permissions, REQUEST_CODE);
        return mResult;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) return;
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) granted = false;
        }
        mResult.onNext(granted);
        mResult.onCompleted();
        // Removing itself differs from RxPermissions, whose fragment stays attached and is found
        // again by its tag for later requests.
        if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
