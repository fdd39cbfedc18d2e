package app.core.api.internal.net.request

import app.core.api.internal.consistency.FieldRule
import app.core.api.serialization.JsonDeserializer
import app.core.api.serialization.JsonSerializable
import net.rentarex.ResponseBase
import org.json.JSONObject

/**
 * The answer to a check: whether the key may record ([ok]), the visitor id and the settings the
 * library keeps in SdkPreferences. Null parts leave the stored ones in place.
 */
class CheckResponse(
    val vid: String?,
    val analytics: AnalyticsSettings?,
    val recording: RecordingSettings?,
    val options: UserPermissions?,
    val consent: ApiAccess
) : ResponseBase() {

    /** Whether analytics events are collected. */
    data class AnalyticsSettings(val enabled: Boolean) : JsonSerializable {
        override fun toJson(): JSONObject = JSONObject().put("enabled", enabled)

        companion object : JsonDeserializer<AnalyticsSettings> {
            val CONSISTENCY_LIST = listOf(FieldRule("enabled", false))

            override fun fromJson(json: JSONObject) = AnalyticsSettings(json.getBoolean("enabled"))
        }
    }

    /** The video's bitrate (bits per second) and frame rate. */
    data class RecordingSettings(val bitrate: Int, val framerate: Int) : JsonSerializable {
        override fun toJson(): JSONObject = JSONObject().put("bitrate", bitrate).put("framerate", framerate)

        companion object : JsonDeserializer<RecordingSettings> {
            val CONSISTENCY_LIST = listOf(FieldRule("bitrate", false), FieldRule("framerate", false))

            override fun fromJson(json: JSONObject) = RecordingSettings(json.getInt("bitrate"), json.getInt("framerate"))
        }
    }

    /** What the account allows: switching the rendering mode, and its mode on mobile (if any). */
    data class UserPermissions(val canSwitchRenderingMode: Boolean, val mobileRenderingMode: String?) : JsonSerializable {
        override fun toJson(): JSONObject =
            JSONObject().put("canSwitchRenderingMode", canSwitchRenderingMode).put("mobileRenderingMode", mobileRenderingMode)

        companion object : JsonDeserializer<UserPermissions> {
            val CONSISTENCY_LIST = listOf(FieldRule("canSwitchRenderingMode", false), FieldRule("mobileRenderingMode", true))

            override fun fromJson(json: JSONObject) =
                UserPermissions(json.getBoolean("canSwitchRenderingMode"), json.optString("mobileRenderingMode", null))
        }
    }

    /** The user's consent: [api] allows identification. */
    data class ApiAccess(val api: Boolean) : JsonSerializable {
        override fun toJson(): JSONObject = JSONObject().put("api", api)

        companion object : JsonDeserializer<ApiAccess> {
            val CONSISTENCY_LIST = listOf(FieldRule("api", false))

            override fun fromJson(json: JSONObject) = ApiAccess(json.getBoolean("api"))
        }
    }
}
