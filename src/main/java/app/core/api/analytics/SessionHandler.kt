package app.core.api.analytics

import android.view.View
import app.core.api.data.session.model.SessionEvent
import org.json.JSONObject
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The recorded session: its events, the classes and views hidden from the recording (sensitive
 * classes, secure views), the views recorded on purpose, and whether recording runs. Views are
 * held weakly, so a registered view does not outlive its screen.
 */
class SessionHandler {
    private val sessionEvents = CopyOnWriteArrayList<SessionEvent>()
    private val sensitive = Collections.synchronizedSet(LinkedHashSet<Class<*>>())
    private val recorded = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap<View, Boolean>()))
    private val secure = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap<View, Boolean>()))

    @Volatile
    private var recording = false

    val events: List<SessionEvent> get() = sessionEvents
    val sensitiveClasses: Set<Class<*>> get() = sensitive
    val viewsForRecording: Set<View> get() = recorded
    val secureViews: Set<View> get() = secure

    fun addEvent(event: SessionEvent) {
        sessionEvents.add(event)
    }

    fun trackScreenState(name: String, viewType: String, viewState: String) = addEvent(
        SessionEvent("screen_state", JSONObject().put("name", name).put("type", viewType).put("state", viewState))
    )

    fun addSensitiveClass(clazz: Class<*>) {
        sensitive.add(clazz)
    }

    fun removeSensitiveClass(clazz: Class<*>) {
        sensitive.remove(clazz)
    }

    fun addViewForRecording(view: View) {
        recorded.add(view)
    }

    fun removeViewFromRecording(view: View) {
        recorded.remove(view)
    }

    fun addSecureView(view: View) {
        secure.add(view)
    }

    fun removeSecureView(view: View) {
        secure.remove(view)
    }

    fun startRecording() {
        recording = true
    }

    fun stopRecording() {
        recording = false
    }

    fun isRecording() = recording
}
