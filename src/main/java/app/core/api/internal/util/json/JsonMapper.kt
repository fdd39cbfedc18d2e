package app.core.api.internal.util.json

import app.core.api.serialization.JsonDeserializer
import app.core.api.serialization.JsonSerializable
import org.json.JSONArray
import org.json.JSONObject
import java.lang.reflect.Modifier

/** Maps models to and from JSON text through JsonSerializable and their companion JsonDeserializer. */
class JsonMapper private constructor() {
    companion object {
        private val instance = JsonMapper()

        @JvmStatic
        fun getInstance() = instance
    }

    /** The JSON text of a JsonSerializable; any other object is refused. */
    fun toJson(data: Any): String =
        (data as? JsonSerializable ?: throw IllegalArgumentException("${data.javaClass.name} is not JsonSerializable"))
            .toJson().toString()

    /** The object the text describes, read by the class's companion JsonDeserializer; null for no text. */
    fun <T> fromJson(text: String?, clazz: Class<T>): T? {
        if (text.isNullOrEmpty()) return null
        val deserializer = clazz.fields.firstOrNull {
            Modifier.isStatic(it.modifiers) && JsonDeserializer::class.java.isAssignableFrom(it.type)
        }?.get(null) as? JsonDeserializer<*>
            ?: throw IllegalArgumentException("${clazz.name} has no JsonDeserializer companion")
        return clazz.cast(deserializer.fromJson(JSONObject(text)))
    }

    fun toJsonArray(items: List<JsonSerializable>): String =
        JSONArray().apply { items.forEach { put(it.toJson()) } }.toString()
}
