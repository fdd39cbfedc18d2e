package net.rentarex

import android.os.Build
import app.core.api.serialization.JsonSerializable
import org.json.JSONObject

/** The device a request comes from, as sent under "props". */
class UserMetadata : JsonSerializable {
    override fun toJson(): JSONObject = JSONObject().apply {
        put("os", "android")
        put("osVersion", Build.VERSION.RELEASE)
        put("manufacturer", Build.MANUFACTURER)
        put("model", Build.MODEL)
    }
}
