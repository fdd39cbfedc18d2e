package net.rentarex

import app.core.api.internal.consistency.FieldRule
import app.core.api.serialization.JsonDeserializer
import app.core.api.serialization.JsonSerializable
import org.json.JSONObject

/**
 * Captures the init response.
 */
data class InitResponse(
    var sid: String?,
    var rid: String?,
    var playUrl: String?) : ResponseBase(), JsonSerializable {
    /**
     * Constructs a [JSONObject] out of the [InitResponse] instance.
     * @return The JSONObject instance constructed out of the instance.
     */
    override fun toJson() : JSONObject {
        // A null sid, rid or playUrl is left out of the output, so toJson followed by fromJson
        // yields the same nulls.
        return JSONObject().apply {
            put("ok", ok)
            put("sid", sid)
            put("rid", rid)
            put("playUrl", playUrl)
        }
    }

    companion object : JsonDeserializer<InitResponse> {
        /**
         * Rules for consistency for the fields in the parse.
         */
        val CONSISTENCY_LIST = listOf(
            FieldRule("ok", true),
            FieldRule("sid", true),
            FieldRule("rid", true),
            FieldRule("playUrl", true)
        )

        /**
         * A missing "ok" here defaults to false instead of throwing, unlike GeneralResponse;
         * absent ids come back null.
         */
        override fun fromJson(json: JSONObject): InitResponse {
            return InitResponse(
                json.optString("sid", null),
                json.optString("rid", null),
                json.optString("playUrl", null)
            ).apply { ok = json.optBoolean("ok", false)}
        }
    }
}
