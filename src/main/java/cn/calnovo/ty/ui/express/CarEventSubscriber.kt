/*
 * Bridges car events from the bus to the express main screen, passing each CarEvent to postData
 * unchanged.
 */
package cn.calnovo.ty.ui.express

import cn.calnovo.ty.event.CarEvent

import rx.functions.Action1

class CarEventSubscriber(private val activity: MainActivity) : Action1<CarEvent> {

    override fun call(event: CarEvent) {
        // Hops to the UI thread so postData can touch views, whichever thread emits.
        activity.runOnUiThread { activity.postData(event) }
    }

}
