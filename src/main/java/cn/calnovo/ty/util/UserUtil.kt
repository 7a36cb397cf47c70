/*
 * Keeps the signed-in user's session in preferences through SharePreUtil and ties it to JPush.
 * login resumes push, sets the alias, and stores the login flag, the token and the user map as
 * JSON. logout stops push and clears those values. The getters read them back and decode the JSON
 * into maps. Separate keys hold the user info, the device, hardware and Bluetooth IDs, and the car
 * state, and logout does not touch any of them.
 */
package cn.calnovo.ty.util

import cn.jpush.android.api.JPushInterface
import cn.calnovo.ty.AppManager
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.TypeReference

class UserUtil {
    companion object {
        @JvmStatic
        fun getTel(): String {
            // The phone number comes from the stored user map, and a missing "tel" gives "".
            return DataUtil.getString(getUserMap().get("tel"))
        }

        fun isLogin(): Boolean {
            return SharePreUtil.getBoolean("isLogin")
        }

        /**
         * isOutlets marks an outlets account. Its push alias gets an "m" prefix: id 42 gives "m42",
         * otherwise "42".
         */
        fun login(isOutlets: Boolean, map: Map<String, Any?>) {
            // With no current activity, both the push setup here and the SharePreUtil writes below
            // do nothing.
            AppManager.getAppManager().currentActivity()?.let {
                if (JPushInterface.isPushStopped(it.application)) {
                    JPushInterface.resumePush(it.application)
                }
                // The second argument is a sequence number: login uses 0 and logout uses 1.
                JPushInterface.setAlias(it.application, 0, if (isOutlets) {
                    "m" + DataUtil.getString(map["id"])
                } else {
                    DataUtil.getString(map["id"])
                })
            }
            // isLogin is always true here, whatever isOutlets is. isOutlets is stored separately
            // under its own key.
            SharePreUtil.putBoolean("isLogin", true)
            SharePreUtil.putBoolean("isOutlets", isOutlets)
            // The token is stored as "" when the map has no "token" entry.
            SharePreUtil.putString("token", DataUtil.getString(map.get("token")))
            SharePreUtil.putString("userMap", JSON.toJSONString(map))
        }

        fun logout() {
            AppManager.getAppManager().currentActivity()?.let {
                JPushInterface.stopPush(it.application)
                JPushInterface.deleteAlias(it.application, 1)
            }
            SharePreUtil.putBoolean("isLogin", false)
            SharePreUtil.putString("token", "")
            // After these writes, getToken returns "" and isLogin returns false.
            SharePreUtil.putString("userMap", "")
        }

        fun getToken(): String {
            return SharePreUtil.getString("token")
        }

        fun isOutlets(): Boolean {
            return SharePreUtil.getBoolean("isOutlets")
        }

        fun getUserMap(): Map<String, Any> {
            // The map is parsed fresh from JSON on every call, so changes made to the returned map
            // are not saved.
            val str: String = SharePreUtil.getString("userMap")
            return try {
                JSON.parseObject<HashMap<String, Any>>(str, object : TypeReference<HashMap<String, Any>>() {
                })
            } catch (e: Exception) {
                // Any exception during parsing yields an empty map instead of propagating.
                HashMap()
            }
        }

        fun setUserInfo(map: Map<String, Any?>) {
            SharePreUtil.putString("userInfo", JSON.toJSONString(map))
        }

        /**
         * Decodes the same way as getUserMap, but reads the map saved by setUserInfo, which login
         * and logout leave untouched.
         */
        fun getUserInfo(): Map<String, Any> {
            val str: String = SharePreUtil.getString("userInfo")
            return try {
                JSON.parseObject<HashMap<String, Any>>(str, object : TypeReference<HashMap<String, Any>>() {
                })
            } catch (e: Exception) {
                HashMap()
            }
        }

        /**
         * 设置当前设备ID
         */
        fun setDeviceId(deviceId: String) {
            SharePreUtil.putString("deviceId", deviceId)
        }

        /**
         * 获取当前设备ID
         */
        fun getDeviceId(): String {
            // Returns "0" when no device ID has been stored. getBId does the same, while getBleId
            // returns "".
            return SharePreUtil.getString("deviceId", "0")
        }

        /**
         * 设置当前硬件ID
         */
        fun setBId(bId: String) {
            SharePreUtil.putString("bId", bId)
        }

        /**
         * 获取当前硬件ID
         */
        fun getBId(): String {
            return SharePreUtil.getString("bId", "0")
        }

        /**
         * 设置车的状态
         */
        fun setCarState(state: Boolean) {
            SharePreUtil.putBoolean("isCarState", state)
        }

        /**
         * 获取车的状态
         */
        fun getCarState(): Boolean {
            return SharePreUtil.getBoolean("isCarState")
        }

        /**
         * 设置当前设备蓝牙的ID
         */
        fun setBleId(bleId: String) {
            SharePreUtil.putString("bleId", bleId)
        }

        /**
         * 获取当前设备蓝牙的ID
         */
        fun getBleId(): String {
            return SharePreUtil.getString("bleId")
        }

    }
}
