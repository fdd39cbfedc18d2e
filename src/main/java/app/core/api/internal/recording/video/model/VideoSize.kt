/*
 * Writes a video size as a JSON object with width and height and reads it back through the
 * companion deserializer, which requires both fields.
 */
package app.core.api.internal.recording.video.model

import app.core.api.internal.consistency.FieldRule
import app.core.api.serialization.JsonDeserializer
import app.core.api.serialization.JsonSerializable
import org.json.JSONObject

/** The size, in pixels, of the recorded video. */
data class VideoSize(val width: Int, val height: Int) : JsonSerializable {

    override fun toJson(): JSONObject = JSONObject().apply {
        put("width", width)
        put("height", height)
    }

    companion object : JsonDeserializer<VideoSize> {
        val CONSISTENCY_LIST = listOf(
            FieldRule("width", false),
            FieldRule("height", false)
        )

        /**
         * getInt throws JSONException when either field is missing.
         */
        override fun fromJson(json: JSONObject) = VideoSize(json.getInt("width"), json.getInt("height"))
    }
}
