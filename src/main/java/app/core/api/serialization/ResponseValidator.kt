package app.core.api.serialization

import app.core.api.model.config.remote.video.defaults.ConfigDefaults
import org.json.JSONException
import org.json.JSONObject

class ResponseValidator {
    companion object {
        val instance = ResponseValidator()
    }

    /**
     * Whether a session's stored config is one the library can read: a JSON object in which each
     * field that has a default either is missing (the default applies) or holds a value of the
     * default's kind (number, text or boolean).
     */
    fun validate(rawConfig: String, defaults: ConfigDefaults): Boolean {
        val config = try {
            JSONObject(rawConfig)
        } catch (e: JSONException) {
            return false
        }
        val expected = defaults.toJson()
        return expected.keys().asSequence().all { key ->
            val value = config.opt(key)
            val default = expected.get(key)
            value == null || (value is Number && default is Number) || value.javaClass == default.javaClass
        }
    }
}
