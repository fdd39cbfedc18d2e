package app.core.api.analytics.event

import android.os.Bundle
import app.cache.images.JsonUtils
import app.cache.images.SdkPreferences
import app.cache.images.SessionFileStore
import app.core.api.internal.ComponentRegistry
import app.core.api.model.analytics.event.AnalyticsEvent
import org.json.JSONObject
import java.util.UUID

/**
 * Custom events. Timed events are opened with beginEvent/startEvent and closed by name with
 * endEvent; trackEvent queues an event at once. Each queued event carries the global properties:
 * its own properties win over the reissuable ones, the immutable ones win over all. flushEvents
 * writes the queue to the next numbered analytics data file of the current session's record
 * [RECORD_NUMBER]. The event tracking mode "no_tracking" stops queueing.
 */
class TrackingHandler {
    companion object {
        /** The session record the events are written under (this library keeps one per session). */
        const val RECORD_NUMBER = "0"
    }

    private val queue = ArrayList<AnalyticsEvent>()
    private val openEvents = LinkedHashMap<String, AnalyticsEvent>()

    @Synchronized
    fun beginEvent(name: String): String = startEvent(name, null as JSONObject?)

    /** Opens a timed event and gives its id. */
    @Synchronized
    fun startEvent(name: String, properties: JSONObject?): String {
        val event = AnalyticsEvent(UUID.randomUUID().toString(), name, System.currentTimeMillis())
        merge(event.properties, properties)
        openEvents[event.id] = event
        return event.id
    }

    fun startEvent(name: String, bundle: Bundle?): String = startEvent(name, JsonUtils.bundleToJson(bundle))

    /** Adds properties to the open event with this id. */
    @Synchronized
    fun updateEvent(id: String, properties: JSONObject?) {
        openEvents[id]?.let { merge(it.properties, properties) }
    }

    fun updateEvent(id: String, bundle: Bundle?) = updateEvent(id, JsonUtils.bundleToJson(bundle))

    /** Closes the latest open event of this name and queues it with its duration. */
    @Synchronized
    fun endEvent(name: String, properties: JSONObject?) {
        val event = openEvents.remove(lastOpen(name) ?: return) ?: return
        event.duration = System.currentTimeMillis() - event.timestamp
        merge(event.properties, properties)
        queue(event)
    }

    fun endEvent(name: String, bundle: Bundle?) = endEvent(name, JsonUtils.bundleToJson(bundle))

    /** Drops the open event with this id. */
    @Synchronized
    fun cancelEvent(id: String) {
        openEvents.remove(id)
    }

    /** Drops the latest open event of this name. */
    @Synchronized
    fun discardEvent(name: String) {
        lastOpen(name)?.let { openEvents.remove(it) }
    }

    fun trackEvent(name: String, reason: String) = trackEvent(name, reason, null as JSONObject?)

    /** Queues an event at once. */
    @Synchronized
    fun trackEvent(name: String, reason: String, properties: JSONObject?) {
        val event = AnalyticsEvent(UUID.randomUUID().toString(), name, System.currentTimeMillis(), reason = reason)
        merge(event.properties, properties)
        queue(event)
    }

    fun trackEvent(name: String, reason: String, bundle: Bundle?) =
        trackEvent(name, reason, JsonUtils.bundleToJson(bundle))

    /**
     * Keeps global properties: reissuable ones ([reissue] true) are overwritten by later calls;
     * immutable ones keep their first value.
     */
    @Synchronized
    fun setProperties(properties: JSONObject?, reissue: Boolean) {
        if (properties == null) return
        if (reissue) {
            SdkPreferences.setGlobalProperties(merge(stored(SdkPreferences.getGlobalProperties()), properties).toString())
        } else {
            val immutable = stored(SdkPreferences.getGlobalImmutableProperties())
            for (key in properties.keys()) if (!immutable.has(key)) immutable.put(key, properties.get(key))
            SdkPreferences.setGlobalImmutableProperties(immutable.toString())
        }
    }

    /** Removes a reissuable global property. */
    @Synchronized
    fun removeProperty(key: String) {
        val global = stored(SdkPreferences.getGlobalProperties())
        global.remove(key)
        SdkPreferences.setGlobalProperties(global.toString())
    }

    /** Writes the queued events, if any, to the session's next analytics data file. */
    @Synchronized
    fun flushEvents() {
        if (queue.isEmpty()) return
        val sessionKey = ComponentRegistry.sessionManager().currentSessionKey()
        SessionFileStore.savePersistedData(
            SessionFileStore.sessionAnalyticsDataFile(true, sessionKey, RECORD_NUMBER), ArrayList(queue)
        )
        queue.clear()
    }

    private fun queue(event: AnalyticsEvent) {
        if (SdkPreferences.getEventTrackingMode() == "no_tracking") return
        val own = JSONObject(event.properties.toString())
        merge(merge(merge(event.properties, stored(SdkPreferences.getGlobalProperties())), own),
            stored(SdkPreferences.getGlobalImmutableProperties()))
        queue.add(event)
    }

    private fun lastOpen(name: String): String? = openEvents.values.lastOrNull { it.name == name }?.id

    private fun stored(json: String?) = if (json.isNullOrEmpty()) JSONObject() else JSONObject(json)

    private fun merge(target: JSONObject, source: JSONObject?): JSONObject {
        source?.keys()?.forEach { target.put(it, source.get(it)) }
        return target
    }
}
