package app.core.api.analytics.video.config

import app.cache.images.SdkPreferences

object ConfigHandler {

    /** Keeps the frame rate in the preferences; null leaves the stored one (2 when none). */
    @JvmStatic
    fun setRecordingFps(recordingFps: Int?) {
        if (recordingFps != null) SdkPreferences.setSdkFrameRate(recordingFps)
    }
}
