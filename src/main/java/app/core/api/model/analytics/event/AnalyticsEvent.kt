/*
 * Writes a custom event to JSON and reads it back, singly or from an array, through the companion
 * deserializer that JsonMapper finds by reflection.
 */
package app.core.api.model.analytics.event

import app.core.api.serialization.JsonDeserializer
import app.core.api.serialization.JsonSerializable
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A custom event: its id, name, start time (epoch ms), duration (timed events only), reason
 * (tracked events only) and properties. Null fields are left out of the JSON.
 */
class AnalyticsEvent(
    val id: String,
    val name: String,
    val timestamp: Long,
    var duration: Long? = null,
    val reason: String? = null,
    val properties: JSONObject = JSONObject()
) : JsonSerializable {

    @Throws(JSONException::class)
    override fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("name", name)
        put("timestamp", timestamp)
        // JSONObject.put with a null value removes the key, so an untimed event has no duration
        // field and fromJson's has check gives null again.
        put("duration", duration)
        put("reason", reason)
        // Properties go under "props"; fromJson reads an absent or non-object "props" as an empty
        // object.
        put("props", properties)
    }

    companion object : JsonDeserializer<AnalyticsEvent> {
        @Throws(JSONException::class)
        override fun fromJson(json: JSONObject): AnalyticsEvent = AnalyticsEvent(
            json.getString("id"),
            json.getString("name"),
            json.getLong("timestamp"),
            if (json.has("duration")) json.getLong("duration") else null,
            json.optString("reason", null),
            json.optJSONObject("props") ?: JSONObject()
        )

        /**
         * An element that is not an object, or lacks id, name or timestamp, throws JSONException
         * and fails the whole list.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun fromJsonArray(array: JSONArray): List<AnalyticsEvent> =
            (0 until array.length()).map { fromJson(array.getJSONObject(it)) }
    }
}
