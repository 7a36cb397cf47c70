/*
 * Receives JPush broadcasts and forwards only custom messages to the app's event bus, so screens
 * need no knowledge of the push SDK. Every other push action returns at once without posting.
 */
package cn.calnovo.ty.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import cn.calnovo.ty.event.CarEvent
import cn.calnovo.ty.util.RxBus

import cn.jpush.android.api.JPushInterface

import com.alibaba.fastjson.JSON

/**
 * Turns a JPush custom message into a CarEvent on RxBus, which express MainActivity.postData
 * handles. The message body is the event index in decimal (CAR_BORROW 32, CAR_BORROW_AGREE 33,
 * CAR_BORROW_REFUSE 34, CAR_UNBIND 35, USER_UPDATE 256); the extras are a JSON object whose
 * "value" is the event's text, e.g. {"value":"13800000000 请求借用您的车辆"}. A body that is not a
 * number is ignored; missing or unreadable extras give a null value.
 */
class PushReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (JPushInterface.ACTION_MESSAGE_RECEIVED != intent.action) return
        // Trimming lets " 33\n" parse as 33. toIntOrNull gives null for "abc", and the ?: return
        // then drops the message.
        val index = intent.getStringExtra(JPushInterface.EXTRA_MESSAGE)?.trim()?.toIntOrNull() ?: return
        val value = try {
            JSON.parseObject(intent.getStringExtra(JPushInterface.EXTRA_EXTRA))?.getString("value")
        } catch (e: Exception) {
            null
        }
        // Posted even when value is null, so subscribers must accept a CarEvent without text.
        RxBus.getDefault().post(CarEvent(index, value))
    }
}
