/*
 * Holds a recording's index and two formatted time strings, built from JSON or from raw longs, and
 * serialises them back to JSON.
 */
package app.core.api.data.session.model

import app.cache.images.TimeFormatter
import app.core.api.serialization.JsonSerializable
import org.json.JSONObject

data class RecordData(
    val index:Int,
    val timeStart: String,
    val timeClose: String
) : JsonSerializable {

    override fun toJson() =
        JSONObject().apply {
            put("index", index)
            put("timeStart", timeStart)
            put("timeClose", timeClose)
        }


    companion object {
        /**
         * Reads session_start and session_duration as longs, and getLong throws JSONException if
         * either is missing; the formatted duration ends up as timeClose.
         */
        fun fromRecordJSON(recordingOrder: String, json: JSONObject): RecordData {
            return RecordData(
                recordingOrder,
                json.getLong("session_start"),
                json.getLong("session_duration")
            )
        }
    }

    /**
     * recordingOrder must parse as an Int, so "3" gives index 3, while "a" throws
     * NumberFormatException.
     */
    constructor(recordingOrder: String, recordingStart: Long, recordingDuration: Long) : this(
        recordingOrder.toInt(),
        TimeFormatter.format(recordingStart),
        TimeFormatter.format(recordingDuration)
    )
}
