/*
 * Holds a point stamped with a millisecond time and exposes it as JSON.
 */
package app.core.api.data.session.model

import app.cache.images.JsonUtils
import app.core.api.serialization.JsonSerializable
import org.json.JSONObject

data class TimedPoint(
    var x: Int,
    var y: Int,
    var time: Long
) : JsonSerializable {

    /**
     * Stamps the point with the current wall-clock time when it is created.
     */
    constructor(x: Int, y: Int) : this(x, y, System.currentTimeMillis())

    override fun toJson() = JSONObject().apply {
        put("x", x)
        put("y", y)
        put("time", time)
    }

    override fun toString(): String {
        // Prints "undefined" if jsonToString returns null.
        return JsonUtils.jsonToString(this.toJson()) ?: "undefined"
    }
}
