/*
 * Gates the recording SDK's public calls behind a one-time setup and forwards them to handlers
 * fetched lazily from ComponentRegistry. setupWithActivity writes recording preferences and starts
 * the crash, ANR, connection and screen lifecycle handlers. It then stores the API key and only
 * after that sets isStarted. Most tracking and identification methods check that flag through
 * ensureStarted and return early, or return null where a value is expected, while it is false.
 * Rendering-mode choices pass through setRenderingMethod2 into SdkPreferences and are also
 * recorded as a session event; resetSession and resumeRendering park and restore that mode in
 * sessionId. Event and property calls accept JSON objects, JSON text, bundles or single key/value
 * pairs, all end in the same tracker methods, and malformed JSON text is dropped silently.
 */
package app.core.api

import app.core.api.analytics.SessionHandler
import app.core.api.analytics.connection.ConnectionTrackingHandler
import app.core.api.analytics.error.ANRTrackingHandler
import app.core.api.analytics.error.CrashTrackingHandler
import app.core.api.analytics.event.TrackingHandler
import app.core.api.analytics.video.config.ConfigHandler
import app.core.api.analytics.video.debug.DebugLog
import app.core.api.data.session.model.SessionEvent
import app.core.api.data.session.model.TrackingModeEvent
import app.core.api.analytics.video.handlers.ScreenLifecycleHandler
import app.core.api.internal.ComponentRegistry
import app.core.api.internal.Config
import app.core.api.model.RenderingModeConfig
import app.core.api.util.ActivityTracker
import app.cache.images.DeviceInfo
import app.cache.images.JsonUtils
import app.cache.images.Logger
import app.cache.images.SdkPreferences
import app.cache.images.SessionFileStore

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.view.View

import com.smartlook.sdk.smartlook.LogListener
import com.smartlook.sdk.smartlook.RenderingMode
import com.smartlook.sdk.smartlook.RenderingModeOption
import com.smartlook.sdk.smartlook.Smartlook
import com.smartlook.sdk.smartlook.analytics.event.annotations.EventTrackingMode
import com.smartlook.sdk.smartlook.analytics.video.model.annotation.ViewState
import com.smartlook.sdk.smartlook.analytics.video.model.annotation.ViewType

import org.json.JSONObject

/**
 * Abstract but declares no abstract members, so subclasses inherit the complete behaviour and can
 * override only the two open setup methods.
 */
abstract class ApiFacade {

    companion object {

        // no-op
        @JvmStatic
        fun warmUp() {
        }

    }

    /**
     * Holds the rendering mode parked by resetSession until resumeRendering restores it; null
     * means nothing is parked, which is what hasSessionId reports.
     */
    var sessionId: String? = null

    /* TRACKING FLAGS */
    private var isStarted: Boolean = false
    /**
     * Changed only through setPaused and updatePaused and reported by isPaused and
     * isRecordingPaused; setup and the tracking methods do not consult it.
     */
    private var isPaused: Boolean = false

    /* TRACKING HANDLERS */
    private val crashTrackingHandler by lazy { ComponentRegistry.crashTrackingHandler() }
    /**
     * These handlers are fetched from ComponentRegistry on first access, not at construction, so
     * isRecordingActive, which short-circuits on isStarted, never creates them before setup.
     */
    private val anrTrackingHandler by lazy { ComponentRegistry.anrTrackingHandler() }
    private val connectionTrackingHandler by lazy { ComponentRegistry.connectionTrackingHandler() }
    private val screenLifecycleHandler by lazy { ComponentRegistry.screenLifecycleHandler() }
    private val tracker by lazy { ComponentRegistry.trackingHandler() }
    private val sessionHandler by lazy { ComponentRegistry.sessionHandler() }

    /* LOGIC */

    private fun setRecordingFlags(webViewCapturePreferred: Boolean, hybridPlatform: Boolean) {
        // The GL surface flag is true when either input is true; for example
        // webViewCapturePreferred=false with hybridPlatform=true stores experimental=false and GL
        // capture=true.
        SdkPreferences.setExperimental(webViewCapturePreferred)
        SdkPreferences.setGlSurfaceCaptureEnabled(hybridPlatform || webViewCapturePreferred)
    }

    /**
     * Reports a change when no identifier is stored, the identifier differs, or the property text
     * differs as compared through JSONObject.toString. Examples: stored "a" with no properties and
     * a call ("a", null) gives false; stored "a" with stored properties and a call ("a", null)
     * gives true; no stored identifier gives true whatever the arguments.
     */
    private fun hasIdentityChanged(
        identifier: String,
        properties: JSONObject?,
        oldIdentifier: String?,
        oldProperties: String?
    ): Boolean =
        oldIdentifier == null || oldIdentifier != identifier
                || (properties != null && (oldProperties == null || oldProperties != properties.toString()))
                || (properties == null && oldProperties != null)

    /**
     * A key with the "beta_" prefix also switches Config.environment and is stored with the prefix
     * removed, so "beta_abc" is stored as "abc"; any other key is stored unchanged.
     */
    private fun startWithApiKey(smartlookAPIKey: String) {
        if (smartlookAPIKey.startsWith("beta_")) {
            Config.environment = RenderingModeConfig(1)
            SdkPreferences.setSettingKey(smartlookAPIKey.replace("beta_", ""))
        } else {
            SdkPreferences.setSettingKey(smartlookAPIKey)
        }
    }

    /**
     * The SessionEvent is built from the value read back from SdkPreferences, so the event carries
     * whatever the preferences hold after the write.
     */
    private fun applyRenderingMode(internalRenderingMode: String?) {
        SdkPreferences.setInternalRenderingMode(internalRenderingMode)
        sessionHandler.addEvent(SessionEvent(SdkPreferences.internalRenderingMode))
    }

    // "nativeapp" is the platform of this build
    private fun isHybridPlatform(): Boolean =
        ("nativeapp" == "unreal"
                || "nativeapp" == "unity"
                || "nativeapp" == "unityLite"
                || "nativeapp" == "cocos"
                || "nativeapp" == "flutter")

    /* FUNCTIONS */

    open fun setup2(
        smartlookAPIKey: String,
        webViewCapturePreferred: Boolean,
        recordingFps: Int?,
        @RenderingMode renderingMode: String?,
        @RenderingModeOption renderingModeOption: String?
    ) {
        // No activity is passed, so setupWithActivity falls back to ActivityTracker;
        // startRecording below runs even when that setup returned early because it had already run
        // or the key was empty.
        setupWithActivity(
            smartlookAPIKey,
            null,
            webViewCapturePreferred,
            recordingFps,
            renderingMode,
            renderingModeOption
        )

        startRecording()
    }

    open fun setupWithActivity(
        smartlookAPIKey: String,
        activity: Activity?,
        webViewCapturePreferred: Boolean,
        recordingFps: Int?,
        @RenderingMode renderingMode: String?,
        @RenderingModeOption renderingModeOption: String?
    ) {
        // A second call after a successful setup does nothing, so the recording flags, fps and
        // rendering mode from the first call stay in place.
        if (isStarted) return
        if (!isValidApiKey(smartlookAPIKey)) return

        SessionFileStore.checkConsistency()
        SdkPreferences.setLastKnownSdkVersion(DeviceInfo.sdkVersion)

        setRecordingFlags(webViewCapturePreferred, isHybridPlatform())
        ConfigHandler.setRecordingFps(recordingFps)
        // Applied while isStarted is still false; setRenderingMethod2 has no started check, so it
        // works during setup. An invalid combination logs and applies null, while a refused
        // wireframe request returns without applying anything.
        setRenderingMethod2(renderingMode, renderingModeOption)

        // starting all handlers
        crashTrackingHandler.start()
        anrTrackingHandler.start()
        connectionTrackingHandler.start()

        (activity ?: ActivityTracker.currentActivity())?.let {
            // An explicit activity wins; otherwise the tracker's current activity is used, and if
            // neither exists the screen handler starts without one.
            screenLifecycleHandler.startWithActivity(it)
        } ?: run {
            screenLifecycleHandler.startWithoutActivity()
        }

        // set the key after trackers are started
        startWithApiKey(smartlookAPIKey)
        // Set last, so an exception thrown by any earlier step leaves the facade unstarted and a
        // later call runs the whole setup again.
        isStarted = true
    }

    /**
     * Bundle contents are converted to JSON first; unlike setIdentifierFromJson there is no
     * started check before setIdentifier runs.
     */
    fun setIdentifierFromBundle(identifier: String, bundle: Bundle?) =
        setIdentifier(identifier, JsonUtils.bundleToJson(bundle))

    /**
     * Before setup this returns without storing anything, whereas setIdentifier on its own stores
     * the identifier even when not started.
     */
    fun setIdentifierFromJson(identifier: String, properties: String?) {
        // Invalid JSON is dropped silently; null text sets the identifier without properties.
        if (!ensureStarted()) return
        try {
            setIdentifier(identifier, properties?.let { JSONObject(it) })
        } catch (e: Exception) {
            //ignored
        }
    }

    fun setIdentifier(identifier: String, properties: JSONObject?) {
        // The change is computed against the stored values before they are overwritten below;
        // doing the writes first would make every call after the first report no change.
        val isIdentificationChangedAfterReset = hasIdentityChanged(
            identifier, properties, SdkPreferences.getSessionCustomUserId(),
            SdkPreferences.getSessionCustomUserProps()
        )

        // Stored even when the facade is not started or the identifier is empty.
        SdkPreferences.setSessionCustomUserId(identifier)
        // A null properties object removes the stored text, so a later call with null properties
        // finds none and reports no change.
        SdkPreferences.setSessionCustomUserProps(properties?.toString())

        // ensureStarted is evaluated, and can warn, only for a non-empty identifier; consent must
        // exist with api set to true, and a missing consent object takes the else branch.
        if (identifier.isNotEmpty() && ensureStarted() && SdkPreferences.getConsent()?.api == true) {
            if (isIdentificationChangedAfterReset)
                // Cleared only on a change, so setting the same identity again leaves the sent
                // flag as it was before identify() is called.
                SdkPreferences.setIdentifySent(false)
            ComponentRegistry.identificationHandler().identify()
        } else {
            // for cases when we want to send identification but none was sent or was sent but now is invalid
            if (isIdentificationChangedAfterReset || !SdkPreferences.isIdentifySent())
                SdkPreferences.setIdentifySent(false)
        }
    }

    fun setDebugLevel(i: Int) {
        // stub
    }

    fun setDebugAspects(debugAspects: List<Int>) =
        Logger.setDebugAspects(debugAspects)

    fun setRecordingEnabled(recordHybridEnabled: Boolean) {
        if (!ensureStarted()) return
        // Before setup the flag is not written and only the warning from ensureStarted is logged.
        SdkPreferences.setCrashlyticsEnabled(recordHybridEnabled)
    }

    fun trackBundleProperties(bundle: Bundle, reissue: Boolean) {
        if (!ensureStarted()) return
        tracker.setProperties(JsonUtils.bundleToJson(bundle), reissue)
    }

    /**
     * Text that JSONObject cannot parse is dropped without any log.
     */
    fun trackProperties(properties: String, reissue: Boolean) {
        if (!ensureStarted()) return
        try {
            val jsonObject = JSONObject(properties)
            tracker.setProperties(jsonObject, reissue)
        } catch (e: Exception) {
            //ignored
        }
    }

    fun trackJsonProperties(eventProperties: JSONObject, reissue: Boolean) {
        if (!ensureStarted()) return
        tracker.setProperties(eventProperties, reissue)
    }

    fun trackPropertyWithFlag(key: String, value: String, reissue: Boolean) {
        if (!ensureStarted()) return
        // The single pair is wrapped in a new object, so ("plan", "pro") becomes {"plan":"pro"}.
        tracker.setProperties(JSONObject().apply { put(key, value) }, reissue)
    }

    /**
     * These list helpers forward each element in order to the matching single-item method, and
     * neither the helpers nor the single-item methods check isStarted.
     */
    fun addExcludedClasses(classes: List<Class<*>>) =
        classes.forEach { addSensitiveClass(it) }

    fun addSensitiveClass(clazz: Class<*>) =
        sessionHandler.addSensitiveClass(clazz)

    fun addViewsForRecording(views: List<View>) =
        views.forEach { addViewForRecording(it) }

    fun addViewForRecording(view: View) =
        sessionHandler.addViewForRecording(view)

    fun addSecureView(view: View) =
        sessionHandler.addSecureView(view)

    /**
     * Each view is registered as a secure view through addSecureView.
     */
    fun markViews(views: List<View>) =
        views.forEach { addSecureView(it) }

    fun removeSensitiveClasses(classes: List<Class<*>>) =
        classes.forEach { removeSensitiveClass(it) }

    fun removeSensitiveClass(clazz: Class<*>) =
        sessionHandler.removeSensitiveClass(clazz)

    fun removeViewsFromRecording(views: List<View>) =
        views.forEach { removeViewFromRecording(it) }

    fun removeViewFromRecording(view: View) =
        sessionHandler.removeViewFromRecording(view)

    fun removeSecureViews(views: List<View>) =
        views.forEach { removeSecureView(it) }

    fun removeSecureView(view: View) =
        sessionHandler.removeSecureView(view)

    /**
     * Empty identifiers are ignored here, while setIdentifier itself would store an empty one.
     */
    fun trackIdentifier(identifier: String) {
        if (identifier.isNotEmpty())
            setIdentifier(identifier, null)
    }

    fun isStarted() = isStarted
    fun isPaused() = isPaused
    fun isRecordingPaused() = isPaused
    /**
     * All three conditions must hold; the lifecycle flag and the session recording state are read
     * only when isStarted is true.
     */
    fun isRecordingActive() =
        isStarted && screenLifecycleHandler.activeFlag().get() && sessionHandler.isRecording()

    /**
     * Writes the flag directly without running setup, so ensureStarted passes afterwards even if
     * the handlers were never started.
     */
    fun setStarted(started: Boolean) {
        this.isStarted = started
    }

    /**
     * updatePaused and setPaused write the same field in the same way.
     */
    fun updatePaused(paused: Boolean) {
        isPaused = paused
    }

    fun setPaused(paused: Boolean) {
        isPaused = paused
    }

    fun isValidApiKey(smartlookAPIKey: String): Boolean {
        var isValidApiKey = true

        // TextUtils.isEmpty treats only zero-length text as empty, so a key made of spaces counts
        // as valid here.
        if (TextUtils.isEmpty(smartlookAPIKey)) {
            Logger.warn(0, "Smartlook", "Smartlook api key cannot be empty!")
            isValidApiKey = false
        }

        return isValidApiKey
    }

    fun startRecording() = Smartlook.startRecording()

    /**
     * Parks the current mode and switches to no_rendering; a second call before resumeRendering
     * overwrites the parked mode with whatever the preferences hold after the first call.
     */
    fun resetSession() {
        sessionId = SdkPreferences.internalRenderingMode
        applyRenderingMode("no_rendering")
    }

    /**
     * Restores the parked mode only if one exists and clears it either way, so a second call in a
     * row does nothing.
     */
    fun resumeRendering() {
        sessionId?.let {
            applyRenderingMode(it)
        }
        sessionId = null
    }

    fun stopRecording() = Smartlook.stopRecording()

    fun setRenderingMethod2(
        @RenderingMode renderingMode: String?,
        @RenderingModeOption renderingModeOption: String?
    ) {
        // Examples: ("native", null) applies "native"; ("no_rendering", "blueprint") warns and
        // applies null; ("wireframe", null) applies "wireframe"; ("wireframe", "foo") warns and
        // applies null; any other mode warns and applies null.
        val actualRenderingMode = when (renderingMode) {

            "native", "no_rendering" -> {
                if (renderingModeOption != null) {
                    Logger.warn(
                        0,
                        "Smartlook",
                        "setRenderingMethod(): Invalid combination of renderingMode and renderingModeOption!"
                    )
                    null
                } else {
                    renderingMode
                }
            }

            "wireframe" -> {
                if ("nativeapp" != "nativeapp" && "nativeapp" != "react" && "nativeapp" != "reactLite") {
                    Logger.warn(0, "Smartlook", "setRenderingMethod(): Wireframe rendering mode only allowed on Native and React!")
                    return
                }

                // Refused only when options exist and forbid switching, so missing options allow
                // the switch. Unlike invalid input, a refusal returns before applyRenderingMode
                // and leaves the stored mode untouched.
                val permissions = SdkPreferences.getOptions()
                if (permissions != null && !permissions.canSwitchRenderingMode) {
                    Logger.warn(
                        0,
                        "Smartlook",
                        "setRenderingMethod(): Only POWER users can change rendering mode!"
                    )
                    return
                }

                when (renderingModeOption) {

                    // A null option defaults to plain wireframe.
                    null, "wireframe" -> {
                        "wireframe"
                    }

                    "icon_blueprint" -> {
                        "icon_blueprint"
                    }

                    "blueprint" -> {
                        "blueprint"
                    }

                    else -> {
                        Logger.warn(
                            0,
                            "Smartlook",
                            "setRenderingMethod(): You have entered invalid rendering method!"
                        )
                        null
                    }
                }
            }

            else -> {
                Logger.warn(
                    0,
                    "Smartlook",
                    "setRenderingMethod(): You have entered invalid rendering method!"
                )
                null
            }

        }

        // Reached in every case except the two early returns above, including with null after a
        // warning.
        applyRenderingMode(actualRenderingMode)
    }

    fun trackEvent(eventId: String, reason: String) {
        if (!ensureStarted()) return
        tracker.trackEvent(eventId, reason)
    }

    fun sendPendingEvents() {
        if (!ensureStarted()) return
        tracker.flushEvents()
    }

    /**
     * Returns null before setup; otherwise it returns whatever beginEvent produces for the name.
     */
    fun getEventIdentifier(eventName: String): String? {
        if (!ensureStarted()) return null
        return tracker.beginEvent(eventName)
    }

    fun startEventWithJson(eventName: String, eventProperties: JSONObject): String? {
        if (!ensureStarted()) return null
        return tracker.startEvent(eventName, eventProperties)
    }

    fun startEventWithKeyValue(eventName: String, key: String, value: String): String? {
        if (!ensureStarted()) return null
        return tracker.startEvent(eventName, JSONObject().apply { put(key, value) })
    }

    fun startEventWithBundle(eventName: String, bundle: Bundle?): String? {
        if (!ensureStarted()) return null
        return tracker.startEvent(eventName, bundle)
    }

    fun trackEventWithJson(eventId: String, reason: String, eventProperties: JSONObject) {
        if (!ensureStarted()) return
        tracker.trackEvent(eventId, reason, eventProperties)
    }

    fun trackEventWithKeyValue(eventId: String, reason: String, key: String, value: String) {
        if (!ensureStarted()) return
        tracker.trackEvent(eventId, reason, JSONObject().apply {
            put(key, value)
        })
    }

    fun trackEventWithBundle(eventId: String, reason: String, bundle: Bundle?) {
        if (!ensureStarted()) return
        tracker.trackEvent(eventId, reason, bundle)
    }

    fun trackEventWithProperties(eventId: String, reason: String, eventProperties: String) {
        if (!ensureStarted()) return
        try {
            tracker.trackEvent(eventId, reason, JSONObject(eventProperties))
        } catch (e: Exception) {
            // ignore
        }
    }

    fun updateEventWithJson(eventId: String, eventProperties: JSONObject) {
        if (!ensureStarted()) return
        tracker.updateEvent(eventId, eventProperties)
    }

    fun updateEventWithKeyValue(eventId: String, key: String, value: String) {
        if (!ensureStarted()) return
        tracker.updateEvent(eventId, JSONObject().apply {
            put(key, value)
        })
    }

    fun updateEventWithBundle(eventId: String, bundle: Bundle?) {
        if (!ensureStarted()) return
        tracker.updateEvent(eventId, bundle)
    }

    /**
     * Null is returned both before setup and for unparsable JSON, so callers cannot tell these two
     * cases apart.
     */
    fun getEventIdFromJson(eventName: String, eventProperties: String): String? {
        if (!ensureStarted()) return null
        try {
            return tracker.startEvent(eventName, JSONObject(eventProperties))
        } catch (e: Exception) {
            return null
        }
    }

    fun finishEventWithJson(eventId: String, eventProperties: String) {
        if (!ensureStarted()) return
        try {
            // The parsed properties go to tracker.updateEvent; text that cannot be parsed is
            // dropped silently.
            tracker.updateEvent(eventId, JSONObject(eventProperties))
        } catch (e: Exception) {
            // ignored
        }
    }

    fun cancelEvent(eventId: String) {
        if (!ensureStarted()) return
        tracker.cancelEvent(eventId)
    }

    fun discardEvent(eventName: String) {
        if (!ensureStarted()) return
        tracker.discardEvent(eventName)
    }

    fun endEventWithJson(eventName: String, eventProperties: JSONObject) {
        if (!ensureStarted()) return
        tracker.endEvent(eventName, eventProperties)
    }

    /**
     * The started check is left to endEventWithJson, so the JSONObject is built even before setup.
     */
    fun endEventWithKeyValue(eventName: String, key: String, value: String) {
        val jsonObject = JSONObject().apply {
            put(key, value)
        }
        endEventWithJson(eventName, jsonObject)
    }

    fun endEventWithBundle(eventName: String, bundle: Bundle?) {
        if (!ensureStarted()) return
        tracker.endEvent(eventName, bundle)
    }

    fun endEventWithJsonProperties(eventName: String, eventProperties: String) {
        if (!ensureStarted()) return
        try {
            tracker.endEvent(eventName, JSONObject(eventProperties))
        } catch (e: Exception) {
            // ignore
        }
    }

    /**
     * Logs the warning on every call made before setup, so each gated method called early adds one
     * log line.
     */
    fun ensureStarted(): Boolean {
        if (!isStarted) {
            Logger.warn(
                0,
                "Smartlook",
                "Smartlook setup failed! Did you call setup() with correct Smartlook api key? "
            )
        }

        return isStarted
    }

    fun hasSessionId(): Boolean =
        sessionId != null

    /**
     * Only the three listed modes are stored and recorded as a TrackingModeEvent, and any other
     * string is only logged. There is no started check, so this also works before setup.
     */
    fun setEventTrackingMode(@EventTrackingMode eventTrackingMode: String) {
        when (eventTrackingMode) {
            "full_tracking",
            "ignore_user_interaction",
            "no_tracking" -> {
                SdkPreferences.setEventTrackingMode(eventTrackingMode)
                sessionHandler.addEvent(TrackingModeEvent(eventTrackingMode))
            }
            else -> Logger.warn(0, "Smartlook", "Invalid event tracking mode: $eventTrackingMode!")
        }
    }

    fun removeProperty(key: String) {
        if (!ensureStarted()) return
        tracker.removeProperty(key)
    }

    fun setLogLevelValue(logLevel: Int) {
        DebugLog.setLogLevel(logLevel)
    }

    /**
     * Forwarded straight to the session handler without a started check.
     */
    fun trackScreenState(name: String, @ViewType viewType: String, @ViewState viewState: String) =
        sessionHandler.trackScreenState(name, viewType, viewState)

    fun addLogListener(logListener: LogListener) {
        // clearLogListener below passes null to the same setter.
        Logger.setLogListener(logListener)
    }

    fun clearLogListener() {
        Logger.setLogListener(null)
    }
}
