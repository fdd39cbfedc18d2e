package app.core.api.model.config.remote.video.defaults

import app.core.api.serialization.JsonSerializable
import org.json.JSONObject

/**
 * The values a session's video config falls back to: frame rate, bitrate (bits per second) and
 * rendering mode.
 */
data class ConfigDefaults(
    val fps: Int,
    val bitrate: Int,
    val renderingMode: String
) : JsonSerializable {

    override fun toJson(): JSONObject = JSONObject().apply {
        put("fps", fps)
        put("bitrate", bitrate)
        put("renderingMode", renderingMode)
    }

    companion object {
        /** The library's defaults: 2 frames a second (as SdkPreferences' frame rate), native rendering. */
        @JvmStatic
        fun create() = ConfigDefaults(2, 1_000_000, "native")
    }
}
