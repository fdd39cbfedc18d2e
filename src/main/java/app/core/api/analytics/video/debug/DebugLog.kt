package app.core.api.analytics.video.debug

import android.util.Log

/** The lowest android.util.Log priority that the library's Logger lets through (WARN at first). */
object DebugLog {
    @Volatile
    var level: Int = Log.WARN
        private set

    @JvmStatic
    fun setLogLevel(logLevel: Int) {
        level = logLevel
    }
}
