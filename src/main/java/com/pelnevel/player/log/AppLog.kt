package com.pelnevel.player.log

import android.content.Context
import android.util.Log
import com.pelnevel.player.prefs.AppPrefs

/** 应用日志：i 只在调试日志开关（AppPrefs.debugLog）打开时输出，w 总是输出。 */
object AppLog {
    @Volatile var verbose = false

    fun init(ctx: Context) { verbose = AppPrefs.debugLog(ctx) }

    fun i(tag: String, msg: String) { if (verbose) Log.i(tag, msg) }

    fun w(tag: String, msg: String, t: Throwable? = null) { Log.w(tag, msg, t) }
}
