/*
 * Converts loosely typed values, such as entries of parsed maps, into strings, numbers and
 * booleans by way of their toString text, with null mapped to an empty string, zero or false.
 */
package cn.calnovo.ty.util

import java.math.BigDecimal

class DataUtil {
    companion object {

        fun getString(obj: Any?): String {
            if (obj != null) {
                return obj.toString()
            }
            return ""
        }

        /**
         * Truncates once the text reaches length characters, so "abcdef" with length 3 gives
         * "abc...".
         */
        fun getString(obj: Any?, length: Int): String {
            var str = getString(obj)
            if (str.length >= length) {
                str = str.substring(0, length) + "..."
            }
            return str
        }

        /**
         * Non-integer text such as "3.5" makes toInt throw NumberFormatException.
         */
        fun getInt(obj: Any?): Int {
            if (obj != null) {
                return obj.toString().toInt()
            }
            return 0
        }

        fun getDouble(obj: Any?): Double {
            if (obj != null) {
                return obj.toString().toDouble()
            }
            return 0.0
        }

        /**
         * Rounds half up, so 2.345 with newScale 2 gives 2.35, and null gives 0.0.
         */
        fun getDouble(obj: Any?, newScale: Int): Double {
            var s = 0.0
            if (obj != null) {
                s = obj.toString().toDouble()
            }
            val bg = BigDecimal.valueOf(s)
            return bg.setScale(newScale, BigDecimal.ROUND_HALF_UP).toDouble()
        }

        /**
         * Only the text "true", in any letter case, gives true.
         */
        fun getBoolean(obj: Any?): Boolean {
            if (obj != null) {
                return obj.toString().toBoolean()
            }
            return false
        }

    }


}
