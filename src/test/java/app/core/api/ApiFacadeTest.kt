/*
 * Drives the public facade the way a caller would: setup, identity, custom and timed events,
 * global properties, view and class masking, rendering and tracking modes, the log listener and
 * the pause flags. Written events are checked by reading the analytics files that
 * sendPendingEvents leaves in the current session's record folder. Other results are read from
 * SdkPreferences or from the session handler's lists of events, views and classes. Each test sets
 * up SdkInitProvider and empties the sessions folder first, and removes the log listener
 * afterwards.
 */
package app.core.api

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import app.cache.images.SdkPreferences
import app.cache.images.SessionFileStore
import app.core.api.analytics.event.TrackingHandler
import app.core.api.internal.ComponentRegistry
import app.core.api.internal.Config
import app.core.api.internal.SdkInitProvider
import app.core.api.internal.net.request.CheckResponse
import app.core.api.model.RenderingModeConfig
import app.core.api.model.analytics.event.AnalyticsEvent
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ApiFacadeTest {

    /** A caller's class, as the README shows it. */
    class Analytics : ApiFacade()

    /**
     * Looked up on each use, so it always reads the registry's current handler.
     */
    private val session get() = ComponentRegistry.sessionHandler()

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(SdkInitProvider::class.java)
        /**
         * Removes session files from earlier tests, so writtenEvents sees only this test's events.
         */
        SessionFileStore.deleteFile(File(SessionFileStore.buildPath(false, emptyList())))
    }

    @After
    fun tearDown() = Analytics().clearLogListener()

    /**
     * A facade set up with key "key", no activity, not experimental, the default frame rate,
     * native rendering and no rendering option.
     */
    private fun started() = Analytics().apply { setupWithActivity("key", null, false, null, "native", null) }

    /**
     * Reads back every event written to the current session's folder for the record
     * TrackingHandler.RECORD_NUMBER.
     */
    private fun writtenEvents(): List<AnalyticsEvent> = SessionFileStore.readAnalyticsEvents(
        SessionFileStore.sessionFolder(false, false, ComponentRegistry.sessionManager().currentSessionKey(), TrackingHandler.RECORD_NUMBER)
    )

    @Test
    fun readmeExample() {
        val analytics = Analytics()
        analytics.setup2("my-api-key", false, null, "native", null)
        analytics.setIdentifier("user-42", JSONObject().put("plan", "free"))
        analytics.trackEventWithKeyValue("purchase", "button", "sku", "monthly")
        // Events reach the analytics file only when flushed here.
        analytics.sendPendingEvents()

        val key = ComponentRegistry.sessionManager().currentSessionKey()
        val folder = SessionFileStore.sessionFolder(false, false, key, TrackingHandler.RECORD_NUMBER)
        val events = SessionFileStore.readAnalyticsEvents(folder)

        assertEquals(listOf("purchase"), events.map { it.name })
        assertEquals("monthly", events[0].properties.getString("sku"))
        assertEquals("user-42", SdkPreferences.getSessionCustomUserId())
    }

    @Test
    fun setupStoresTheKeyOnceAndRefusesEmptyKeys() {
        // An empty key is refused: the facade doesn't start, the stored key stays "NOT_DEFINED",
        // and no event id is handed out.
        val refused = Analytics().apply { setupWithActivity("", null, false, null, "native", null) }
        assertFalse(refused.isStarted())
        assertEquals("NOT_DEFINED", SdkPreferences.getSettingKey())
        assertNull(refused.getEventIdentifier("before setup"))

        val facade = Analytics().apply { setupWithActivity("key", null, true, 5, "native", null) }
        // A second setup on the same facade is ignored, so key "key" and frame rate 5 stay.
        facade.setupWithActivity("other", null, false, 1, "native", null)
        assertTrue(facade.isStarted())
        assertEquals("key", SdkPreferences.getSettingKey())
        assertEquals(5, SdkPreferences.getSdkFrameRate())
        // Setting up as experimental also turns on GL surface capture.
        assertTrue(SdkPreferences.isExperimental() && SdkPreferences.isGlSurfaceCaptureEnabled)
        assertFalse(SdkPreferences.shouldCheckConsistency)

        // This is a new facade, so its setup is applied; the "beta_" prefix is stripped from the
        // key and switches the environment to RenderingModeConfig(1).
        Analytics().setupWithActivity("beta_abc", null, false, null, "native", null)
        assertEquals("abc", SdkPreferences.getSettingKey())
        assertEquals(RenderingModeConfig(1), Config.environment)
    }

    @Test
    fun identifyMarksTheIdentitySentWithConsent() {
        val facade = started()
        SdkPreferences.setConsent(CheckResponse.ApiAccess(true))
        // With consent granted, identifying marks the identity as sent and stores the properties
        // JSON as given.
        facade.setIdentifierFromJson("user-1", """{"plan":"pro"}""")
        assertTrue(SdkPreferences.isIdentifySent())
        assertEquals("""{"plan":"pro"}""", SdkPreferences.getSessionCustomUserProps())
    }

    @Test
    fun identityChangeRule() {
        val facade = started()
        SdkPreferences.setIdentifySent(true)
        // A different identity clears the sent flag, so it will be sent again.
        facade.setIdentifier("user-1", JSONObject().put("a", 1))
        assertFalse(SdkPreferences.isIdentifySent()) // no identifier stored before: changed

        SdkPreferences.setIdentifySent(true)
        facade.setIdentifier("user-1", JSONObject().put("a", 1))
        assertTrue(SdkPreferences.isIdentifySent()) // same identity
        // Same identifier but other properties still counts as a change.
        facade.setIdentifier("user-1", JSONObject().put("a", 2))
        assertFalse(SdkPreferences.isIdentifySent()) // other properties

        facade.trackIdentifier("user-1")
        SdkPreferences.setIdentifySent(true)
        facade.trackIdentifier("user-1")
        assertTrue(SdkPreferences.isIdentifySent()) // the same identifier, still no properties
        // An empty identifier is ignored, so "user-1" stays stored.
        facade.trackIdentifier("")
        assertEquals("user-1", SdkPreferences.getSessionCustomUserId())
    }

    @Test
    fun customEventsAreWrittenAndReadBack() {
        val facade = started()
        // A timed event starts with step 1 and returns its id.
        val timed = facade.startEventWithJson("checkout", JSONObject().put("step", 1))!!
        facade.updateEventWithKeyValue(timed, "coupon", "yes")
        // Ending by name merges the Bundle: step becomes 3 in its place, with coupon added from
        // the update.
        facade.endEventWithBundle("checkout", Bundle().apply { putInt("step", 3) })
        // A cancelled event is never written.
        facade.cancelEvent(facade.getEventIdentifier("cancelled")!!)
        // Starts a timed event by asking for its id; discarding it by name below drops it
        // unwritten.
        facade.getEventIdentifier("discarded")
        facade.discardEvent("discarded")
        // Ending an event that was never started writes nothing.
        facade.endEventWithKeyValue("never-started", "k", "v")
        // Properties that aren't JSON drop the whole event.
        facade.trackEventWithProperties("dropped", "r", "not json")
        facade.trackEvent("tap", "button")
        // Each flush writes its own file, so two flushes give two files.
        facade.sendPendingEvents()
        facade.trackEventWithJson("later", "r", JSONObject())
        facade.sendPendingEvents()

        val events = writtenEvents().associateBy { it.name } // two files, read in folder order
        assertEquals(setOf("checkout", "tap", "later"), events.keys)
        val checkout = events.getValue("checkout")
        assertEquals("""{"step":3,"coupon":"yes"}""", checkout.properties.toString())
        // A timed event gets a duration and no reason.
        assertTrue(checkout.duration!! >= 0 && checkout.reason == null)
        assertEquals("button", events.getValue("tap").reason)
        // A plain tracked event keeps its reason and has no duration.
        assertNull(events.getValue("tap").duration)
    }

    @Test
    fun globalPropertiesTravelWithEachEvent() {
        val facade = started()
        facade.trackProperties("""{"plan":"free","theme":"dark"}""", true)
        // With true, the new value replaces "free".
        facade.trackPropertyWithFlag("plan", "pro", true)
        facade.trackPropertyWithFlag("install", "store", false)
        // With false, a second value for an existing name is ignored, so install stays "store".
        facade.trackPropertyWithFlag("install", "sideload", false)
        facade.removeProperty("theme")
        // The event's own plan ("own") beats the global "pro", but the global install ("store")
        // beats the event's "own"; theme is gone after its removal.
        facade.trackEventWithJson("tap", "r", JSONObject().put("plan", "own").put("install", "own"))
        facade.trackEvent("plain", "r")
        facade.sendPendingEvents()

        assertEquals(
            listOf("""{"plan":"own","install":"store"}""", """{"plan":"pro","install":"store"}"""),
            writtenEvents().map { it.properties.toString() }
        )
    }

    @Test
    fun sensitiveClassesAndViews() {
        val facade = started()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val secret = EditText(activity)
        val shown = View(activity)
        facade.addExcludedClasses(listOf(EditText::class.java, View::class.java))
        // Removing View leaves EditText as the only sensitive class.
        facade.removeSensitiveClass(View::class.java)
        facade.markViews(listOf(secret, shown))
        // Only secret stays marked secure.
        facade.removeSecureViews(listOf(shown))
        facade.addViewsForRecording(listOf(shown, secret))
        // Removing secret leaves shown as the only view added for recording.
        facade.removeViewFromRecording(secret)

        assertTrue(EditText::class.java in session.sensitiveClasses && View::class.java !in session.sensitiveClasses)
        assertEquals(setOf(secret), session.secureViews.toSet())
        assertEquals(setOf(shown), session.viewsForRecording.toSet())
    }

    /**
     * The "mode" property of the last event the session handler recorded.
     */
    private fun lastMode() = session.events.last().properties.optString("mode")

    @Test
    fun renderingModeAndEventTrackingMode() {
        val facade = started()
        // The option overrides the wireframe mode, so blueprint is stored.
        facade.setRenderingMethod2("wireframe", "blueprint")
        assertEquals("blueprint", SdkPreferences.internalRenderingMode)
        // Resetting the session records a "no_rendering" mode event and sets a session id.
        facade.resetSession()
        assertEquals("no_rendering", lastMode())
        assertTrue(facade.hasSessionId())
        facade.resumeRendering()
        // After two resumes the last mode event is blueprint again and the session id is gone.
        facade.resumeRendering()
        assertEquals("blueprint", lastMode())
        assertFalse(facade.hasSessionId())

        // An unknown tracking mode is ignored.
        facade.setEventTrackingMode("bogus")
        assertEquals("full_tracking", SdkPreferences.getEventTrackingMode())
        facade.setEventTrackingMode("no_tracking")
        assertEquals("event_tracking_mode", session.events.last().type)
        // Under no_tracking, tracked events aren't written.
        facade.trackEvent("ignored", "r")
        facade.sendPendingEvents()
        assertTrue(writtenEvents().isEmpty())
    }

    @Test
    fun renderingModeAndOptionCombinations() {
        // This facade is never set up, and the options stored below allow switching, with
        // icon_blueprint from the server.
        val facade = Analytics()
        SdkPreferences.setOptions(CheckResponse.UserPermissions(true, "icon_blueprint"))
        // Each case is mode, option, expected result: a valid option replaces the mode, while an
        // unknown option or unknown mode falls back to the server's icon_blueprint.
        val cases = listOf(
            listOf("native", null, "native"), listOf("no_rendering", null, "no_rendering"),
            listOf("native", "wireframe", "icon_blueprint"), listOf("wireframe", null, "wireframe"),
            listOf("wireframe", "blueprint", "blueprint"), listOf("wireframe", "bogus", "icon_blueprint"),
            listOf("bogus", null, "icon_blueprint")
        )
        for ((mode, option, expected) in cases) {
            facade.setRenderingMethod2(mode, option)
            assertEquals("$mode/$option", expected, SdkPreferences.internalRenderingMode)
            // Each change also records a mode event carrying the same mode.
            assertEquals(expected, lastMode())
        }

        // Switching is now forbidden, so after native the wireframe request changes nothing and
        // records no event.
        SdkPreferences.setOptions(CheckResponse.UserPermissions(false, null))
        facade.setRenderingMethod2("native", null)
        val count = session.events.size
        facade.setRenderingMethod2("wireframe", null)
        assertEquals("native", SdkPreferences.internalRenderingMode)
        assertEquals(count, session.events.size)
    }

    @Test
    fun logListenerGetsWhatLevelAndAspectsLetThrough() {
        val facade = Analytics()
        val heard = mutableListOf<String>()
        // Records each line the listener hears as aspect/level/message.
        facade.addLogListener { aspect, level, _, message -> heard += "$aspect/$level/$message" }
        facade.trackEvent("before setup", "r")
        // This check logs at INFO under aspect 9, which the current level and aspects don't let
        // through; only the setup warning was heard.
        SessionFileStore.checkConsistency() // aspect 9, INFO
        assertEquals(1, heard.size)
        assertTrue(heard[0].startsWith("0/${Log.WARN}/Smartlook setup failed!"))

        facade.setDebugAspects(listOf(9))
        facade.setLogLevelValue(Log.INFO)
        // Marking the check done at the current version makes the next check log that it was
        // already checked.
        SdkPreferences.markConsistencyChecked()
        SdkPreferences.setLastKnownSdkVersion(app.cache.images.DeviceInfo.sdkVersion)
        SessionFileStore.checkConsistency()
        // After clearing, the warning from the next call isn't heard.
        facade.clearLogListener()
        facade.trackEvent("unheard", "r")
        // Puts level and aspects back to WARN and none.
        facade.setLogLevelValue(Log.WARN)
        facade.setDebugAspects(emptyList())

        assertEquals("9/${Log.INFO}/SDK files and preferences consistency already checked.", heard.last())
        assertEquals(2, heard.size)
    }

    @Test
    fun pauseFlagsAndRecordingActive() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val facade = Analytics()
        // Stopping before setup has no effect on what follows.
        facade.stopRecording()
        facade.setupWithActivity("key", activity, false, null, "native", null)
        // Recording isn't active after setup until startRecording is called.
        assertFalse(facade.isRecordingActive())
        facade.startRecording()
        assertTrue(facade.isRecordingActive())
        facade.stopRecording()
        assertFalse(facade.isRecordingActive())

        facade.setPaused(true)
        assertTrue(facade.isPaused() && facade.isRecordingPaused())
        // updatePaused(false) clears the paused flag setPaused(true) set.
        facade.updatePaused(false)
        assertFalse(facade.isPaused())
    }
}
