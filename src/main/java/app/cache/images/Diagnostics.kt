package app.cache.images

import android.util.Log
import java.util.Locale

object Diagnostics {

    /** Logs a caught exception, with its stack trace, as an error of the given aspect. */
    @JvmStatic
    fun report(aspect: Int, tag: String, e: Throwable) =
        Logger.error(aspect, tag, Log.getStackTraceString(e))

    /** A byte count for people: 512 -> "512 B", 1536 -> "1.5 KB", 1048576 -> "1.0 MB". */
    @JvmStatic
    fun formatSize(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        var value = bytes.toDouble()
        var unit = -1
        while (value >= 1024 && unit < 4) {
            value /= 1024
            unit++
        }
        return String.format(Locale.US, "%.1f %cB", value, "KMGTP"[unit])
    }
}
