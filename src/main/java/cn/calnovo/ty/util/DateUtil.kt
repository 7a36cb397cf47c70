/*
 * Formats and parses dates with a pattern passed on each call, using a new SimpleDateFormat in the
 * default locale every time.
 */
package cn.calnovo.ty.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DateUtil {
    companion object {

        /**
         * 日期转字符串
         */
        fun dateToString(date: Date, formatType: String): String {
            val sdf = SimpleDateFormat(formatType, Locale.getDefault())
            return sdf.format(date)
        }

        /**
         * 字符串转日期
         */
        fun stringToDate(date: String, formatType: String): Date {
            // Text that does not match formatType makes parse throw ParseException.
            val sdf = SimpleDateFormat(formatType, Locale.getDefault())
            return sdf.parse(date)
        }

    }
}
