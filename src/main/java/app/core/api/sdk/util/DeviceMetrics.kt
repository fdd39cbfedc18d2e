package app.core.api.sdk.util

import android.content.res.Resources

/** The size of the device's display, in pixels. */
object DeviceMetrics {

    @JvmStatic
    fun width(): Float = Resources.getSystem().displayMetrics.widthPixels.toFloat()

    @JvmStatic
    fun height(): Float = Resources.getSystem().displayMetrics.heightPixels.toFloat()
}
