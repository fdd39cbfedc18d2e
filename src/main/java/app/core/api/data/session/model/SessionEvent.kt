package app.core.api.data.session.model

import org.json.JSONObject

/**
 * An event of the recorded session: its type and its details. The one-argument form records the
 * rendering mode in force (null when none applies; JSONObject.put then leaves "mode" out).
 */
open class SessionEvent(
    val type: String,
    val properties: JSONObject
) {
    constructor(renderingMode: String?) : this("rendering_mode", JSONObject().put("mode", renderingMode))
}
