/*
 * Tests the SDK preferences store under Robolectric: what it returns when nothing is stored, how a
 * check response is merged into it, and how the consistency check clears preferences together with
 * the session folders. Each test first sets up SdkInitProvider and empties the sessions folder, so
 * no earlier session files reach the consistency check. Malformed stored values are planted by
 * writing raw strings into the same preferences file the store reads.
 */
package app.cache.images

import android.content.Context
import app.core.api.internal.SdkInitProvider
import app.core.api.internal.net.request.CheckResponse
import app.core.api.internal.recording.video.model.VideoSize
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
class SdkPreferencesTest {

    @Before
    fun setUp() {
        // Robolectric creates the provider and runs its onCreate before each test, as an app
        // launch would.
        Robolectric.setupContentProvider(SdkInitProvider::class.java)
        // With no parts, buildPath gives the sessions root, so this removes every session folder
        // left behind.
        SessionFileStore.deleteFile(File(SessionFileStore.buildPath(false, emptyList())))
    }

    /**
     * Writes a raw string under a key, around the typed setters, so a test can plant values the
     * store never writes itself; commit() finishes the write before the next assertion runs.
     */
    private fun storeRaw(key: String, value: String) =
        ContextExtractor.appContext.getSharedPreferences("SMART_LOOK_SDK", Context.MODE_PRIVATE).edit().putString(key, value).commit()

    @Test
    fun sentinelsAndFallbacks() {
        // With an empty store, these are the defaults: "NOT_DEFINED" for the key, 2 frames per
        // second, "full_tracking", and no cached folder size.
        assertEquals("NOT_DEFINED", SdkPreferences.getSettingKey())
        assertEquals(2, SdkPreferences.getSdkFrameRate())
        assertEquals("full_tracking", SdkPreferences.getEventTrackingMode())
        assertNull(SdkPreferences.getFolderSize())

        // The rendering mode is the local setting if there is one, then the server's, then
        // "native": blueprint wins over wireframe, and clearing the local one with null falls back
        // to wireframe.
        assertEquals("native", SdkPreferences.internalRenderingMode)
        SdkPreferences.setServerInternalRenderingMode("wireframe")
        SdkPreferences.setInternalRenderingMode("blueprint")
        assertEquals("blueprint", SdkPreferences.internalRenderingMode)
        SdkPreferences.setInternalRenderingMode(null)
        assertEquals("wireframe", SdkPreferences.internalRenderingMode)

        // A negative bitrate reads back as null rather than as -1.
        SdkPreferences.setLastCheckBitrate(-1)
        assertNull(SdkPreferences.lastCheckBitrate)
        // The set timestamp is what getSettleTimestamp returns, and clearing it leaves the stored
        // value null.
        SdkPreferences.setLastApplicationSettleTimestamp(10L)
        assertEquals(10L, SdkPreferences.getSettleTimestamp())
        SdkPreferences.clearApplicationSettleTimestamp()
        assertNull(SdkPreferences.getLastApplicationSettleTimestamp())

        // Setting a referrer also raises the forced-update flag; value and source are joined with
        // "/" so one assertion checks both.
        SdkPreferences.setReferrer("utm", "store")
        assertTrue(SdkPreferences.isReferrerUpdateForced())
        assertEquals("utm/store", "${SdkPreferences.getReferrerValue()}/${SdkPreferences.getReferrerSource()}")
    }

    @Test
    fun checkResponseWritesOnlyItsNonNullParts() {
        // A full response with ok set and access granted leaves the SDK enabled.
        SdkPreferences.saveCheckResponse(CheckResponse(
            "vid-1", CheckResponse.AnalyticsSettings(true), CheckResponse.RecordingSettings(800_000, 2),
            CheckResponse.UserPermissions(true, "wireframe"), CheckResponse.ApiAccess(true)
        ).apply { ok = true })
        assertTrue(SdkPreferences.isSdkSettingEnabled)
        // This response leaves ok at its default of false, denies access, and has null for every
        // other part.
        SdkPreferences.saveCheckResponse(CheckResponse(null, null, null, null, CheckResponse.ApiAccess(false)))

        // Only the enabled flag and the access part change; vid, analytics, recording and
        // permissions keep the first response's values, and wireframe from its permissions is
        // still the rendering mode.
        assertFalse(SdkPreferences.isSdkSettingEnabled)
        assertEquals("vid-1", SdkPreferences.getSdkSettingVid())
        assertEquals(CheckResponse.AnalyticsSettings(true), SdkPreferences.getAnalyticsSettings())
        assertEquals(CheckResponse.RecordingSettings(800_000, 2), SdkPreferences.getRecordingSettings())
        assertEquals(CheckResponse.UserPermissions(true, "wireframe"), SdkPreferences.getOptions())
        assertEquals("wireframe", SdkPreferences.internalRenderingMode)
        assertEquals(CheckResponse.ApiAccess(false), SdkPreferences.getConsent())
    }

    @Test
    fun storageConsistencyCheck() {
        // An empty store counts as consistent.
        assertTrue(SdkPreferences.isStorageConsistent()) // nothing stored
        SdkPreferences.setSdkVideoSize(VideoSize(720, 1280))
        SdkPreferences.setOptions(CheckResponse.UserPermissions(false, null))
        // A stored permissions object whose rendering mode is null still parses, so the store
        // stays consistent.
        assertTrue(SdkPreferences.isStorageConsistent()) // an optional field may be missing
        // "{}" under the consent key lacks the fields its type needs, so the check fails; text
        // that isn't JSON fails too.
        storeRaw("SDK_CONSENT", "{}")
        assertFalse(SdkPreferences.isStorageConsistent())
        storeRaw("SDK_CONSENT", "not json")
        assertFalse(SdkPreferences.isStorageConsistent())

        // an inconsistent store is wiped with the sessions, once per library version
        SdkPreferences.setSettingKey("key")
        // Makes a session folder named "old" holding a readable config, so only the bad consent
        // value can trigger the wipe.
        val session = SessionFileStore.sessionSubfolder(false, true, "old", "video_images", "0", "config_raw.txt")
        SessionFileStore.writeContentToFile("""{"fps":2}""", session)
        // The consent value is still "not json", so the check resets the key to "NOT_DEFINED" and
        // deletes the "old" session.
        SessionFileStore.checkConsistency()
        assertEquals("NOT_DEFINED", SdkPreferences.getSettingKey())
        assertFalse(File(SessionFileStore.buildPath(false, listOf("old"))).exists())
        // Both flags read true after a check has run.
        assertTrue(SdkPreferences.isConsistencyChecked && SdkPreferences.shouldCheckConsistency)

        // Once the stored version matches the running SDK's, a later check skips the work, so the
        // planted "{}" no longer wipes "kept".
        SdkPreferences.setLastKnownSdkVersion(DeviceInfo.sdkVersion)
        SdkPreferences.setSettingKey("kept")
        storeRaw("SDK_CONSENT", "{}")
        SessionFileStore.checkConsistency()
        assertEquals("kept", SdkPreferences.getSettingKey())
    }

    @Test
    fun sessionWithUnreadableConfigClearsTheStore() {
        // Each pair is a session config and whether the store survives it: a numeric fps is
        // readable, while a string fps or non-JSON text makes the check clear the key and delete
        // session "s".
        for ((config, kept) in listOf("""{"fps":2,"renderingMode":"wireframe"}""" to true, """{"fps":"two"}""" to false, "not json" to false)) {
            // Empties the store, so each case starts with only its own key and config.
            SdkPreferences.clearAll()
            SdkPreferences.setSettingKey("key")
            SessionFileStore.writeContentToFile(config, SessionFileStore.rawConfigFileByIndex(true, "s", 0))
            SessionFileStore.checkConsistency()
            // The config is the assertion message, so a failure names the case.
            assertEquals(config, kept, SdkPreferences.getSettingKey() == "key")
            assertEquals(config, kept, File(SessionFileStore.buildPath(false, listOf("s"))).exists())
        }
    }
}
