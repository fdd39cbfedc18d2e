/*
 * Builds the JSON body of an init request from the API key, visitor id and optional writer host,
 * adding source, version, user agent and screen size.
 */
package net.rentarex

import app.core.api.serialization.JsonSerializable
import app.core.api.sdk.util.DeviceMetrics
import app.core.api.sdk.util.MetadataUtil
import org.json.JSONException
import org.json.JSONObject

/**
 *  Captures the request for retrieving an init.
 */
data class InitRequest(
    private val apiKey: String,
    private val vid: String,
    private val writerHost: String?) : JsonSerializable {
    private val source: String = "mobile"
    private val version: String = MetadataUtil.version()
    private val userAgent: String = MetadataUtil.userAgent()
    /**
     * These values are read once, when the object is built, and toInt truncates the dimensions, so
     * every toJson call reuses the same numbers.
     */
    private val deviceWidth: Int = DeviceMetrics.width().toInt()
    private val deviceHeight: Int = DeviceMetrics.height().toInt()

    /** @see JsonSerializable.toJson */
    @Throws(JSONException::class)
    override fun toJson(): JSONObject {
        return JSONObject().apply {
            put("key", apiKey)
            put("vid", vid)
            // A null writerHost leaves the key out, since JSONObject.put with a null value removes
            // the mapping.
            put("writerHost", writerHost)
            put("source", source)
            put("version", version)
            put("userAgent", userAgent)
            put("deviceWidth", deviceWidth)
            put("deviceHeight", deviceHeight)
        }
    }
}
