/*
 * Serializes a visitor session update, sending the referer fields under the referer and
 * referer_source keys.
 */
package net.rentarex

import app.core.api.serialization.JsonSerializable
import org.json.JSONException
import org.json.JSONObject

data class UpdateRequest(var vid: String, var sid: String, var refererValue: String?, var refererSource: String?) :
    JsonSerializable {
    @Throws(JSONException::class)
    override fun toJson() : JSONObject {
        return JSONObject().apply {
            put("vid", vid)
            put("sid", sid)
            // Null referer values leave their keys out, because JSONObject.put with null removes
            // the mapping.
            put("referer", refererValue)
            put("referer_source", refererSource)
        }
    }
}
