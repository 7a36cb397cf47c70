/*
 * Receives the combined permission result on the express main screen; a denial is dropped
 * silently, with no retry and no message.
 */
package cn.calnovo.ty.ui.express

import rx.functions.Action1

/**
 * RxPermissions' answer: locating starts only when every requested permission is granted.
 */
class PermissionCallback(private val activity: MainActivity) : Action1<Boolean> {

    override fun call(granted: Boolean) {
        if (granted) {
            activity.initLocate()
        }
    }

}
