/*
 * Stores a rectangle as an origin plus width and height, and converts it to and from an android
 * Rect and JSON with keys x, y, w and h. toJson and fromJson use the same keys, so a written frame
 * can be read back.
 */
package app.core.api.data.session.model

import android.graphics.Rect
import app.core.api.serialization.JsonDeserializer
import app.core.api.serialization.JsonSerializable
import app.cache.images.JsonUtils
import org.json.JSONObject

data class ViewFrame  (
    var x: Int,
    var y:Int,
    var width: Int,
    var height: Int
) : JsonSerializable {

    constructor() : this(0, 0, 0, 0)
    constructor(viewFrame: ViewFrame) : this(
        viewFrame.x,
        viewFrame.y,
        viewFrame.width,
        viewFrame.height)
    /**
     * Turns edges into a size, so left 10 and right 30 give width 20.
     */
    constructor(rect: Rect) : this(
        rect.left,
        rect.top,
        rect.right - rect.left,
        rect.bottom - rect.top)

    /**
     * Builds a new Rect on each access and turns the size back into edges, so x 10 and width 20
     * give right 30.
     */
    val rectangle get() =
        Rect(x, y, width + x, height + y)

    override fun toJson(): JSONObject = JSONObject().apply {
        put("x", x)
        put("y", y)
        put("w", width)
        put("h", height)
    }

    companion object : JsonDeserializer<ViewFrame> {
        /**
         * getInt throws JSONException when any of the four keys is missing.
         */
        override fun fromJson(json: JSONObject): ViewFrame {
            return ViewFrame(
                json.getInt("x"),
                json.getInt("y"),
                json.getInt("w"),
                json.getInt("h")
            )
        }
    }

    override fun toString(): String {
        return JsonUtils.jsonToString(this.toJson()) ?: "undefined"
    }
}
