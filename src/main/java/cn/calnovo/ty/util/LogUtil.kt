/*
 * Wraps the Logger library. init registers a single Logcat adapter tagged "TYLOG", and the other
 * methods pass messages and format arguments to Logger unchanged.
 */
package cn.calnovo.ty.util

import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.LogcatLogStrategy
import com.orhanobut.logger.Logger
import com.orhanobut.logger.PrettyFormatStrategy

class LogUtil {
    companion object {
        /**
         * methodCount(0) leaves out the stack trace lines, while thread info is still shown.
         */
        @JvmStatic
        fun init() {
            //logger init调用
            val formatStrategy = PrettyFormatStrategy.newBuilder()
                    .showThreadInfo(true)
                    .methodCount(0)
                    .methodOffset(7)
                    .logStrategy(LogcatLogStrategy())
                    .tag("TYLOG")
                    .build()
            // Because isLoggable returns false, this adapter skips every message, whatever its
            // priority or tag.
            Logger.addLogAdapter(object : AndroidLogAdapter(formatStrategy) {
                override fun isLoggable(priority: Int, tag: String?): Boolean {
                    return false
                }
            })
        }

        @JvmStatic
        fun d(msg: String?, vararg obj: Any) {
            Logger.d(msg, *obj)
        }

        @JvmStatic
        fun e(msg: String?, vararg obj: Any) {
            Logger.e(msg, *obj)
        }

        @JvmStatic
        fun e(throwable: Throwable?, msg: String?, vararg obj: Any) {
            Logger.e(throwable, msg, *obj)
        }

        /**
         * Logger.json pretty-prints the given JSON text.
         */
        @JvmStatic
        fun json(json: String?) {
            Logger.json(json)
        }

    }
}
