/*
 * Parses a response with an optional error and message, and sets the `ok` flag from `ResponseBase`
 * after construction.
 */
package net.rentarex

import app.core.api.serialization.JsonDeserializer
import org.json.JSONException
import org.json.JSONObject

/**
 * Object representing the general response of a request.
 */
data class GeneralResponse(val error: String?, val message: String?)
    : ResponseBase() {
    companion object : JsonDeserializer<GeneralResponse> {
        @Throws(JSONException::class)
        override fun fromJson(json: JSONObject): GeneralResponse {
            // optString with a null fallback gives null for absent keys, but getBoolean throws
            // JSONException when `ok` is missing.
            return GeneralResponse(
                json.optString("error", null),
                json.optString("message", null)
            ).apply { ok = json.getBoolean("ok")}
        }
    }
}
