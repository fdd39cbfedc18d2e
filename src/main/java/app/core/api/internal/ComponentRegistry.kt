/*
 * Lazily builds one shared instance of each tracking handler, the session handler and the session
 * manager, so every caller, such as the handlers that add session events, reaches the same state.
 */
package app.core.api.internal

import app.core.api.analytics.SessionHandler
import app.core.api.analytics.connection.ConnectionTrackingHandler
import app.core.api.analytics.error.ANRTrackingHandler
import app.core.api.analytics.error.CrashTrackingHandler
import app.core.api.analytics.event.TrackingHandler
import app.core.api.analytics.identification.IdentificationHandler
import app.core.api.analytics.video.handlers.ScreenLifecycleHandler

/** Holds the one instance of each handler and of the session manager, made on first use. */
object ComponentRegistry {
    /**
     * The default by-lazy mode is synchronized, so concurrent first calls still build only one
     * instance, and each getter returns that same object on every call.
     */
    private val crashTracking by lazy { CrashTrackingHandler() }
    private val anrTracking by lazy { ANRTrackingHandler() }
    private val connectionTracking by lazy { ConnectionTrackingHandler() }
    private val screenLifecycle by lazy { ScreenLifecycleHandler() }
    private val tracking by lazy { TrackingHandler() }
    private val session by lazy { SessionHandler() }
    private val identification by lazy { IdentificationHandler() }
    /**
     * One SessionManager for the process means one session key, and so one session folder, for the
     * whole app run.
     */
    private val sessions by lazy { SessionManager() }

    @JvmStatic
    fun crashTrackingHandler() = crashTracking

    @JvmStatic
    fun anrTrackingHandler() = anrTracking

    @JvmStatic
    fun connectionTrackingHandler() = connectionTracking

    @JvmStatic
    fun screenLifecycleHandler() = screenLifecycle

    @JvmStatic
    fun trackingHandler() = tracking

    @JvmStatic
    fun sessionHandler() = session

    @JvmStatic
    fun identificationHandler() = identification

    @JvmStatic
    fun sessionManager() = sessions
}
