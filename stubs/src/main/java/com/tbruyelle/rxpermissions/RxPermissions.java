/* Stand-in for RxPermissions (not served by any registry here): only the members this app calls. */
package com.tbruyelle.rxpermissions;

import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;

/**
 * Runtime permissions as an Observable. request emits once: true when every permission asked
 * for is granted, false otherwise.
 */
public class RxPermissions {

    private final FragmentActivity mActivity;

    public RxPermissions(FragmentActivity activity) {
        mActivity = activity;
    }

    /**
     * Emits true at once when all are already granted. Otherwise asks the user for the missing
     * ones through a headless fragment and emits the answer when it arrives.
     */
    public Observable<Boolean> request(String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) return Observable.just(true);

        // The request starts at call time, even with no subscriber, unlike RxPermissions, which
        // only asks once the Observable is subscribed.
        RxPermissionsFragment fragment = new RxPermissionsFragment();
        mActivity.getSupportFragmentManager().beginTransaction()
                .add(fragment, RxPermissionsFragment.TAG)
                .commitNowAllowingStateLoss();
        return fragment.request(missing.toArray(new String[0]));
    }
}
