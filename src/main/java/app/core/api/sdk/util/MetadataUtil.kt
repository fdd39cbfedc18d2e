package app.core.api.sdk.util

import android.os.Build
import app.cache.images.DeviceInfo

object MetadataUtil {

    /** The library's version. */
    @JvmStatic
    fun version(): String = DeviceInfo.sdkVersion

    /** The library and the device, e.g. "session-analytics/1.0.0 (Android 15; Pixel 8)". */
    @JvmStatic
    fun userAgent(): String = "session-analytics/${version()} (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
}
