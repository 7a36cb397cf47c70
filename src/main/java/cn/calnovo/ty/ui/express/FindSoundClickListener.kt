/*
 * One-shot listener that asks the server to sound the bound car; its empty onSuccess means this
 * code changes nothing on screen.
 */
package cn.calnovo.ty.ui.express

import android.view.View

import cn.calnovo.ty.common.ApiService

/**
 * Sounds the bound car, as FindCarActivity's sound button does. Stateless, so one instance serves.
 */
object FindSoundClickListener : View.OnClickListener {

    override fun onClick(v: View) {
        ApiService.findbike(object : ApiService.Companion.PostHttpCallback() {

            override fun onSuccess(any: Any?) {
            }
        })
    }

}
