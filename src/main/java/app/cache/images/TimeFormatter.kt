package app.cache.images

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object TimeFormatter {

    /** Milliseconds since the epoch as ISO 8601 UTC text, e.g. 1500 -> "1970-01-01T00:00:01.500Z". */
    @JvmStatic
    fun format(time: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(time)
}
