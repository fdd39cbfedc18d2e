package app.core.api.data.session.model

import org.json.JSONObject

/** Records the event tracking mode set for the session. */
class TrackingModeEvent(mode: String) : SessionEvent("event_tracking_mode", JSONObject().put("mode", mode))
