/*
 * Registers one network callback with the app context's ConnectivityManager; its availability and
 * loss calls each add a "connection" event to the shared SessionHandler.
 */
package app.core.api.analytics.connection

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import app.cache.images.ContextExtractor
import app.core.api.data.session.model.SessionEvent
import app.core.api.internal.ComponentRegistry
import org.json.JSONObject

/**
 * Records each network that becomes available or is lost as a "connection" session event. Needs
 * the app's android.permission.ACCESS_NETWORK_STATE.
 */
class ConnectionTrackingHandler {
    private var context: Context? = null

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = record("available")
        override fun onLost(network: Network) = record("lost")
    }

    /**
     * Synchronized so two concurrent starts cannot both pass the context check and register the
     * callback twice.
     */
    @Synchronized
    fun start() {
        val appContext = ContextExtractor.appContext
        // A start with the same context as before returns here, so the callback is registered once
        // per context.
        if (appContext === context) return
        context = appContext
        val connectivity = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivity.registerNetworkCallback(NetworkRequest.Builder().build(), callback)
    }

    private fun record(state: String) =
        ComponentRegistry.sessionHandler().addEvent(SessionEvent("connection", JSONObject().put("state", state)))
}
