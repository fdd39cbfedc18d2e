package app.core.api.serialization

import org.json.JSONObject

/** A model that writes itself as a JSON object (JsonMapper.toJson relies on it). */
interface JsonSerializable {
    fun toJson(): JSONObject
}
