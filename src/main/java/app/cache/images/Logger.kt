package app.cache.images

import android.util.Log
import app.core.api.analytics.video.debug.DebugLog
import com.smartlook.sdk.smartlook.LogListener

/**
 * The library's log. A message is written to the Android log and handed to the log listener when
 * its level reaches DebugLog's level and its aspect is 0 (the public aspect: misuse warnings) or
 * one of the aspects given to setDebugAspects.
 */
object Logger {
    @Volatile
    private var debugAspects: Set<Int> = emptySet()
    @Volatile
    private var logListener: LogListener? = null

    @JvmStatic
    fun setDebugAspects(aspects: List<Int>) {
        debugAspects = aspects.toSet()
    }

    @JvmStatic
    fun setLogListener(listener: LogListener?) {
        logListener = listener
    }

    @JvmStatic
    fun debug(aspect: Int, tag: String, message: String) = log(Log.DEBUG, aspect, tag, message)

    @JvmStatic
    fun info(aspect: Int, tag: String, message: String) = log(Log.INFO, aspect, tag, message)

    @JvmStatic
    fun warn(aspect: Int, tag: String, message: String) = log(Log.WARN, aspect, tag, message)

    @JvmStatic
    fun error(aspect: Int, tag: String, message: String) = log(Log.ERROR, aspect, tag, message)

    private fun log(level: Int, aspect: Int, tag: String, message: String) {
        if (level < DebugLog.level || (aspect != 0 && aspect !in debugAspects)) return
        Log.println(level, tag, message)
        logListener?.onLog(aspect, level, tag, message)
    }
}
