package app.cache.images

object DeviceInfo {
    /** The version of this library, kept in the preferences to notice an update. */
    val sdkVersion: String = "1.0.0"
}
