/*
 * Checks how the request, response and model classes turn into JSON and back: which keys null
 * fields leave out, which missing keys make parsing throw, and that the shared JsonMapper
 * round-trips objects and lists. It also checks the rectangle form of ViewFrame and the ISO time
 * strings RecordData derives from a record's start and duration.
 */
package app.core.api

import android.graphics.Rect
import app.core.api.data.session.model.RecordData
import app.core.api.data.session.model.ViewFrame
import app.core.api.internal.net.request.CheckResponse
import app.core.api.internal.util.json.JsonMapper
import app.core.api.model.analytics.event.AnalyticsEvent
import net.rentarex.CheckRequest
import net.rentarex.GeneralResponse
import net.rentarex.InitRequest
import net.rentarex.InitResponse
import net.rentarex.UpdateRequest
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JsonModelsTest {

    /**
     * The set of top-level keys of an object, so assertions ignore key order.
     */
    private fun keys(json: JSONObject) = json.keys().asSequence().toSet()

    @Test
    fun nullFieldsAreLeftOut() {
        // The null arguments add no keys of their own, though props, userAgent and source still
        // appear.
        assertEquals(setOf("key", "props", "userAgent", "source"), keys(CheckRequest("k", null, null, null).toJson()))
        assertEquals(setOf("vid", "sid"), keys(UpdateRequest("v", "s", null, null).toJson()))
        assertFalse(InitRequest("k", "v", null).toJson().has("writerHost"))
        // With every field null, only ok remains, at its default of false.
        assertEquals("""{"ok":false}""", InitResponse(null, null, null).toJson().toString())
        // An event built without duration or reason has no keys for them.
        assertEquals(setOf("id", "name", "timestamp", "props"), keys(AnalyticsEvent("1", "tap", 5).toJson()))
        // The mapper leaves out the null rendering mode.
        assertEquals("""{"canSwitchRenderingMode":true}""", JsonMapper.getInstance().toJson(CheckResponse.UserPermissions(true, null)))
    }

    @Test
    fun responsesAndMapperReadBack() {
        // ok is required when reading GeneralResponse, so JSON without it throws.
        assertThrows(JSONException::class.java) { GeneralResponse.fromJson(JSONObject("""{"error":"e"}""")) }
        assertTrue(GeneralResponse.fromJson(JSONObject("""{"ok":true}""")).run { ok && error == null })
        // InitResponse reads without ok, leaving it false.
        val init = InitResponse.fromJson(JSONObject("""{"sid":"s"}"""))
        assertTrue(!init.ok && init.sid == "s" && init.rid == null)

        val mapper = JsonMapper.getInstance()
        // An empty string maps to null rather than throwing.
        assertNull(mapper.fromJson("", CheckResponse.ApiAccess::class.java))
        assertEquals(init, mapper.fromJson(mapper.toJson(init), InitResponse::class.java))
        // A list of events goes to a JSON array and back with duration 7 and reason "r" kept.
        val events = AnalyticsEvent.fromJsonArray(org.json.JSONArray(mapper.toJsonArray(listOf(AnalyticsEvent("1", "tap", 5, 7, "r")))))
        assertEquals(listOf("tap/7/r"), events.map { "${it.name}/${it.duration}/${it.reason}" })
    }

    @Test
    fun viewFrameConversions() {
        val frame = ViewFrame(Rect(10, 20, 110, 70))
        // Rect(10, 20, 110, 70) becomes x 10, y 20, width 110 - 10 = 100 and height 70 - 20 = 50.
        assertEquals(ViewFrame(10, 20, 100, 50), frame)
        assertEquals(Rect(10, 20, 110, 70), frame.rectangle)
        assertEquals("""{"x":10,"y":20,"w":100,"h":50}""", frame.toString())
        assertEquals(frame, ViewFrame.fromJson(frame.toJson()))
    }

    @Test
    fun recordDataConversions() {
        // The index "3" parses to 3; a start of 0 ms is the epoch, and the close time is start
        // plus 1500 ms.
        val record = RecordData.fromRecordJSON("3", JSONObject("""{"session_start":0,"session_duration":1500}"""))
        assertEquals(RecordData(3, "1970-01-01T00:00:00.000Z", "1970-01-01T00:00:01.500Z"), record)
        assertEquals("""{"index":3,"timeStart":"1970-01-01T00:00:00.000Z","timeClose":"1970-01-01T00:00:01.500Z"}""", record.toJson().toString())
        // Without session_duration there is no close time, so parsing throws.
        assertThrows(JSONException::class.java) { RecordData.fromRecordJSON("3", JSONObject("""{"session_start":0}""")) }
    }
}
