package net.rentarex

import app.core.api.serialization.JsonSerializable
import app.core.api.sdk.util.MetadataUtil
import org.json.JSONException
import org.json.JSONObject

/**
 * A class representing the parameters sent as part of the check request.
 */
data class CheckRequest(
    /** The customer's API key. */
    val apiKey: String,
    /** The visitor's unique identifier, if it exists. */
    val vid: String?,
    /** The unique identifier of the visitor according to the customer, if it exists. */
    val uid: String?,
    /** Custom user properties, if any. */
    val userProps: String?
) : JsonSerializable {
    /** The user metadata. */
    var userMetadata = UserMetadata()
    /** The user agent name. */
    var userAgent: String? = MetadataUtil.userAgent()
    /** The source of the request. */
    val source = "mobile"

    /**
     * Constructs a [JSONObject] out of the [CheckRequest] instance.
     *
     * @return The resulting [JSONObject] object.
     */
    @Throws(JSONException::class)
    override fun toJson() : JSONObject {
        val json = JSONObject()

        json.put("key", apiKey)
        // A null vid, uid or userProps makes put remove the key, so the field is left out rather
        // than sent as null.
        json.put("vid", vid)
        json.put("uid", uid)
        json.put("user_props", userProps)

        // Metadata is a nested object under "props", kept apart from the "user_props" string.
        json.put("props", userMetadata.toJson())

        json.put("userAgent", userAgent)
        json.put("source", source)

        return json
    }
}
