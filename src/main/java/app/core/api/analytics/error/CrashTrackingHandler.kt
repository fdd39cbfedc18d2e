package app.core.api.analytics.error

import app.core.api.data.session.model.SessionEvent
import app.core.api.internal.ComponentRegistry
import org.json.JSONObject

/**
 * Records an uncaught exception as a "crash" session event, then hands it on to the handler that
 * was installed before (which usually ends the process).
 */
class CrashTrackingHandler {
    private var started = false

    @Synchronized
    fun start() {
        if (started) return
        started = true
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            ComponentRegistry.sessionHandler().addEvent(
                SessionEvent(
                    "crash",
                    JSONObject().put("thread", thread.name).put("exception", e.javaClass.name).put("message", e.message)
                )
            )
            previous?.uncaughtException(thread, e)
        }
    }
}
