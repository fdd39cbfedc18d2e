package app.cache.images

import android.os.Bundle
import org.json.JSONObject

object JsonUtils {

    /**
     * Copies each entry of the bundle into a JSON object (nested bundles, arrays and collections
     * are wrapped as JSONObject.wrap does). A null bundle gives null.
     */
    @JvmStatic
    fun bundleToJson(bundle: Bundle?): JSONObject? {
        if (bundle == null) return null
        val json = JSONObject()
        for (key in bundle.keySet()) {
            @Suppress("DEPRECATION")
            val value = bundle.get(key)
            json.put(key, if (value is Bundle) bundleToJson(value) else JSONObject.wrap(value))
        }
        return json
    }

    /** The JSON text, or null where JSONObject.toString cannot write the object. */
    @JvmStatic
    fun jsonToString(json: JSONObject): String? = json.toString()
}
