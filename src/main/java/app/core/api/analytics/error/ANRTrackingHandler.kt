package app.core.api.analytics.error

import android.os.Handler
import android.os.Looper
import app.core.api.data.session.model.SessionEvent
import app.core.api.internal.ComponentRegistry
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * A watchdog thread posts a task to the main thread every [timeoutMs]; when the task has not run by
 * the next turn, the main thread stopped answering and an "anr" session event is recorded, once
 * per such stall.
 */
class ANRTrackingHandler(private val timeoutMs: Long = 5000) {
    private var watchdog: Thread? = null

    @Synchronized
    fun start() {
        if (watchdog != null) return
        val mainHandler = Handler(Looper.getMainLooper())
        watchdog = thread(isDaemon = true, name = "anr-watchdog") {
            var stalled = false
            while (true) {
                val answered = AtomicBoolean(false)
                mainHandler.post { answered.set(true) }
                try {
                    Thread.sleep(timeoutMs)
                } catch (e: InterruptedException) {
                    return@thread
                }
                if (!answered.get() && !stalled) {
                    ComponentRegistry.sessionHandler().addEvent(
                        SessionEvent("anr", JSONObject().put("timeout", timeoutMs))
                    )
                }
                stalled = !answered.get()
            }
        }
    }
}
