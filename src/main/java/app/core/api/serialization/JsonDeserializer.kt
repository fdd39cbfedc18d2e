package app.core.api.serialization

import org.json.JSONObject

/** Implemented by a model's companion object: JsonMapper.fromJson finds it there. */
interface JsonDeserializer<T> {
    fun fromJson(json: JSONObject): T
}
