/*
 * Persists SDK settings and state in one private SharedPreferences file, through typed getters and
 * setters that each use a fixed string key. Primitive values go through small read and write
 * helpers. Some helpers map a default (-1 for ints and longs, false for booleans, null for
 * strings) to "absent". Structured values are serialized to JSON with JsonMapper and parsed back
 * by readObject. saveCheckResponse spreads one server response across several keys, and
 * shouldCheckConsistency, isStorageConsistent and markConsistencyChecked let callers validate
 * stored JSON after the SDK version changes. Every write uses its own editor and apply(), so a
 * sequence of writes is not stored as one unit.
 */
package app.cache.images

import android.content.Context
import android.content.SharedPreferences
import app.core.api.internal.consistency.ConsistencyChecker
import app.core.api.internal.consistency.FieldRule
import app.core.api.internal.net.request.CheckResponse
import net.rentarex.InitResponse
import app.core.api.internal.recording.video.model.VideoSize
import app.core.api.internal.util.json.JsonMapper
import com.smartlook.sdk.smartlook.analytics.event.annotations.EventTrackingMode
import kotlin.jvm.JvmStatic

object SdkPreferences {
    fun getAnalyticsSettings(): CheckResponse.AnalyticsSettings? {
        return readObject("SDK_ANALYTICS_SETTINGS", CheckResponse.AnalyticsSettings::class.java)
    }

    fun getApplicationStartTimestamp(): Long? {
        // Returns null both when the key was never written and when -1 is stored, because
        // readLongOrNull treats -1 as absent.
        return readLongOrNull("APPLICATION_START_TIMESTAMP")
    }

    fun getConsent(): CheckResponse.ApiAccess? {
        return readObject("SDK_CONSENT", CheckResponse.ApiAccess::class.java)
    }

    @EventTrackingMode
    @JvmStatic
    fun getEventTrackingMode(): String {
        // Falls back to "full_tracking" until setEventTrackingMode stores a value.
        return readString("EVENT_TRACKING_MODE") ?: "full_tracking"
    }

    fun getFolderSize(): SessionFileStore.FolderSize? {
        return readObject("FOLDER_SIZE", SessionFileStore.FolderSize::class.java)
    }

    fun getGlobalImmutableProperties(): String? {
        return readString("ANALYTICS_GLOBAL_IMMUTABLE_PROPS")
    }

    fun getGlobalProperties(): String? {
        return readString("ANALYTICS_GLOBAL_PROPS")
    }

    @JvmStatic
    val internalRenderingMode: String
        get() = readString("INTERNAL_RENDERING_MODE") ?: readString("SERVER_INTERNAL_RENDERING_MODE") ?: "native"

    val isConsistencyChecked: Boolean
        get() = readBoolean("CONSISTENCY_CHECKED")

    fun isCrashlyticsEnabled(): Boolean {
        return readBoolean("CRASHLYTICS_ENABLED")
    }

    fun isEndpointScreensEnabled(): Boolean {
        return readBoolean("ENDPOINT_SCREENS_ENABLED")
    }

    @JvmStatic
    fun isExperimental(): Boolean {
        return readBoolean("SDK_EXPERIMENTAL")
    }

    @JvmStatic
    val isGlSurfaceCaptureEnabled: Boolean
        get() = readBoolean("GL_SURFACE_CAPTURE")

    fun isIdentifyAlreadyDone(): Boolean {
        return readBoolean("IDENTIFY_ALREADY_DONE")
    }

    fun isIdentifySent(): Boolean {
        return readBoolean("IDENTIFY_SENT")
    }

    fun getLastApplicationSettleTimestamp(): Long? {
        // Reads the same key as getSettleTimestamp. After clearApplicationSettleTimestamp or
        // resetApplicationSettleTimestamp stores -1, this returns null.
        return readLongOrNull("LAST_APPLICATION_SETTLE_TIMESTAMP")
    }

    @JvmStatic
    val lastCheckBitrate: Int?
        get() = readIntOrNull("LAST_CHECK_BITRATE")

    @JvmStatic
    val lastCheckFramerate: Int?
        get() = readIntOrNull("LAST_CHECK_FRAMERATE")

    fun getLastKnownSdkVersion(): String? {
        return readString("LAST_KNOWN_SDK_VERSION")
    }

    fun getOptions(): CheckResponse.UserPermissions? {
        return readObject("SDK_OPTIONS", CheckResponse.UserPermissions::class.java)
    }

    fun getRecordingSettings(): CheckResponse.RecordingSettings? {
        return readObject("SDK_RECORDING_SETTINGS", CheckResponse.RecordingSettings::class.java)
    }

    fun getReferrerSource(): String? {
        return readString("REFERRER_SOURCE")
    }

    fun isReferrerUpdateForced(): Boolean {
        return readBoolean("REFERRER_UPDATE_FORCE")
    }

    fun getReferrerValue(): String? {
        return readString("REFERRER_VALUE")
    }

    @JvmStatic
    fun getSdkFrameRate(): Int {
        // Uses 2 as the default when never set, instead of the -1 sentinel the other int reads
        // use.
        return readInt("SDK_FRAME_RATE", 2)
    }

    @JvmStatic
    val sdkInitResponse: InitResponse?
        get() = readObject("SDK_INIT_RESPONSE", InitResponse::class.java)

    val isSdkSettingEnabled: Boolean
        get() = readBoolean("SDK_SETTING_ENABLED")

    fun getSdkSettingVid(): String? {
        return readString("SDK_SETTING_VID")
    }

    @JvmStatic
    fun getSdkVideoSize(): VideoSize? {
        return readObject("SDK_VIDEO_SIZE", VideoSize::class.java)
    }

    fun getSessionCustomUserId(): String? {
        return readString("SESSION_CUSTOM_USER_ID")
    }

    fun getSessionCustomUserProps(): String? {
        return readString("SESSION_CUSTOM_USER_PROPS")
    }

    fun getSettingKey(): String {
        // Returns the literal "NOT_DEFINED" rather than null when no key has been stored.
        return readNonNullString("SDK_SETTING_KEY")
    }

    fun getSettleTimestamp(): Long? {
        // Same key and same result as getLastApplicationSettleTimestamp.
        return readLongOrNull("LAST_APPLICATION_SETTLE_TIMESTAMP")
    }

    val shouldCheckConsistency: Boolean
        get() = (DeviceInfo.sdkVersion != getLastKnownSdkVersion() ||
                !isConsistencyChecked)

    // Verifies that every stored JSON object still carries the fields its type expects.
    fun isStorageConsistent(): Boolean {
        // The && chain short-circuits. The first key that fails stops the remaining checks, so
        // later keys are not examined once one is inconsistent.
        return (isConsistent(
            "FOLDER_SIZE",
            SessionFileStore.FolderSize.CONSISTENCY_LIST
        )
                && isConsistent(
            "SDK_VIDEO_SIZE",
            VideoSize.CONSISTENCY_LIST
        )
                && isConsistent(
            "SDK_INIT_RESPONSE",
            InitResponse.CONSISTENCY_LIST
        )
                && isConsistent(
            "SDK_ANALYTICS_SETTINGS",
            CheckResponse.AnalyticsSettings.CONSISTENCY_LIST
        )
                && isConsistent(
            "SDK_RECORDING_SETTINGS",
            CheckResponse.RecordingSettings.CONSISTENCY_LIST
        )
                && isConsistent(
            "SDK_OPTIONS",
            CheckResponse.UserPermissions.CONSISTENCY_LIST
        )
                && isConsistent(
            "SDK_CONSENT",
            CheckResponse.ApiAccess.CONSISTENCY_LIST
        ))
    }

    private val prefs: SharedPreferences
        get() = ContextExtractor.appContext.getSharedPreferences("SMART_LOOK_SDK", Context.MODE_PRIVATE)

    private fun isConsistent(
        key: String,
        consistencyList: List<FieldRule>
    ): Boolean {
        // A key that was never written reaches ConsistencyChecker as an empty string, not null.
        return ConsistencyChecker.check(
            prefs.getString(key, ""), consistencyList
        )
    }

    /**
     * Removes every key in this preferences file, including the version and consistency flags, so
     * shouldCheckConsistency reads true afterwards.
     */
    fun clearAll() {
        // clear() runs before any puts in the same editor, and apply() commits to memory at once
        // and writes to disk in the background.
        prefs.edit().clear().apply()
    }

    fun clearApplicationSettleTimestamp() {
        // Stores -1 rather than removing the key. readLongOrNull maps -1 to null, so both
        // timestamp getters then return null.
        writeLong(-1L, "LAST_APPLICATION_SETTLE_TIMESTAMP")
    }

    fun clearGlobalProperties() {
        // Both keys are removed through one editor, so they disappear together in a single
        // apply().
        removeKeys("ANALYTICS_GLOBAL_PROPS", "ANALYTICS_GLOBAL_IMMUTABLE_PROPS")
    }

    fun markConsistencyChecked() {
        writeBoolean(true, "CONSISTENCY_CHECKED")
    }

    fun <T> readObject(key: String, clazz: Class<T>): T? {
        // Nothing ties the key to the class. The caller must pass the same type that writeObject
        // serialized under that key, or the mapping result depends on JsonMapper. A missing key
        // reaches the mapper as an empty string.
        return JsonMapper.getInstance().fromJson(prefs.getString(key, ""), clazz)
    }

    private fun readBoolean(key: String): Boolean {
        return prefs.getBoolean(key, false)
    }

    private fun readFloat(key: String): Float {
        return prefs.getFloat(key, 0f)
    }

    private fun readFloatOrNull(key: String): Float? {
        val value = readFloat(key)
        return if (value == 0f) null else value
    }

    /**
     * The -1 default acts as the "absent" sentinel that readIntOrNull checks for.
     */
    private fun readInt(key: String, defaultValue: Int = -1): Int {
        return prefs.getInt(key, defaultValue)
    }

    private fun readIntOrNull(key: String): Int? {
        val value = readInt(key)
        return if (value == -1) null else value
    }

    private fun readLong(key: String): Long {
        return prefs.getLong(key, -1)
    }

    private fun readLongOrNull(key: String): Long? {
        val value = readLong(key)
        return if (value == -1L) null else value
    }

    private fun readNonNullString(key: String): String {
        // The default is non-null, so the !! assertion does not fire for a missing key.
        return prefs.getString(key, "NOT_DEFINED")!!
    }

    private fun readString(key: String): String? {
        return prefs.getString(key, null)
    }

    fun removeKeys(vararg keys: String?) {
        // All removals share one editor and one apply(), unlike the single-key writers below.
        val editor = prefs.edit()
        for (key in keys) {
            editor.remove(key)
        }
        editor.apply()
    }

    fun resetApplicationSettleTimestamp() {
        writeLong(-1L, "LAST_APPLICATION_SETTLE_TIMESTAMP")
    }

    fun saveCheckResponse(checkResponse: CheckResponse) {
        // The enabled flag is always overwritten. The vid and the nested settings are written only
        // when non-null, so a response that omits them keeps the previously stored values.
        writeBoolean(checkResponse.ok, "SDK_SETTING_ENABLED")
        checkResponse.vid?.let {
            writeString(it,
            "SDK_SETTING_VID")
        }
        setAnalyticsSettings(checkResponse.analytics)
        saveRecordingSettings(checkResponse.recording)
        setOptions(checkResponse.options)
        // Consent is passed on as is, and setConsent accepts only a non-null value.
        setConsent(checkResponse.consent)
    }

    fun setAnalyticsSettings(analytics: CheckResponse.AnalyticsSettings?) {
        // A null argument writes nothing and leaves the older stored settings in place.
        if (analytics != null) writeObject(
            analytics,
            "SDK_ANALYTICS_SETTINGS"
        )
    }

    fun setApplicationDurationInBackground(applicationDurationInBackground: Long) {
        writeLong(applicationDurationInBackground, "APPLICATION_DURATION_IN_BACKGROUND")
    }

    fun setApplicationStartTimestamp(applicationStartTimestamp: Long) {
        writeLong(applicationStartTimestamp, "APPLICATION_START_TIMESTAMP")
    }

    fun setConsent(consent: CheckResponse.ApiAccess) {
        writeObject(consent, "SDK_CONSENT")
    }

    fun setCrashlyticsEnabled(crashlyticsEnabled: Boolean) {
        writeBoolean(crashlyticsEnabled, "CRASHLYTICS_ENABLED")
    }

    fun setEventTrackingMode(@EventTrackingMode eventTrackingMode: String) {
        writeString(eventTrackingMode, "EVENT_TRACKING_MODE")
    }

    fun setExperimental(experimental: Boolean) {
        writeBoolean(experimental, "SDK_EXPERIMENTAL")
    }

    fun setFolderSize(folderSize: SessionFileStore.FolderSize) {
        writeObject(folderSize, "FOLDER_SIZE")
    }

    fun setGlSurfaceCaptureEnabled(glSurfaceCaptureEnabled: Boolean) {
        writeBoolean(glSurfaceCaptureEnabled, "GL_SURFACE_CAPTURE")
    }

    fun setGlobalImmutableProperties(globalImmutableProperties: String) {
        writeString(globalImmutableProperties, "ANALYTICS_GLOBAL_IMMUTABLE_PROPS")
    }

    fun setGlobalProperties(globalProperties: String) {
        writeString(globalProperties, "ANALYTICS_GLOBAL_PROPS")
    }

    fun setIdentifyAlreadyDone(identifyAlreadyDone: Boolean) {
        writeBoolean(identifyAlreadyDone, "IDENTIFY_ALREADY_DONE")
    }

    fun setIdentifySent(identifySent: Boolean) {
        writeBoolean(identifySent, "IDENTIFY_SENT")
    }

    fun setInternalRenderingMode(mode: String?) {
        // Android's putString treats null as a removal, so passing null clears the local override.
        // internalRenderingMode then falls back to the server mode.
        writeString(mode, "INTERNAL_RENDERING_MODE")
    }

    fun setEndpointScreensEnabled(endpointScreensEnabled: Boolean) {
        writeBoolean(endpointScreensEnabled, "ENDPOINT_SCREENS_ENABLED")
    }

    fun setLastApplicationSettleTimestamp(lastApplicationSettleTimestamp: Long) {
        writeLong(lastApplicationSettleTimestamp, "LAST_APPLICATION_SETTLE_TIMESTAMP")
    }

    @JvmStatic
    fun setLastCheckBitrate(bitrate: Int) {
        writeInt(bitrate, "LAST_CHECK_BITRATE")
    }

    @JvmStatic
    fun setLastCheckFramerate(framerate: Int) {
        writeInt(framerate, "LAST_CHECK_FRAMERATE")
    }

    fun setLastKnownSdkVersion(version: String) {
        writeString(version, "LAST_KNOWN_SDK_VERSION")
    }

    fun setOptions(options: CheckResponse.UserPermissions?) {
        if (options != null) {
            writeObject(options, "SDK_OPTIONS")
            // Copies the server rendering mode out of options. A null mobileRenderingMode removes
            // the server key, leaving "native" unless a local override exists.
            setServerInternalRenderingMode(options.mobileRenderingMode)
        }
    }

    private fun writeBoolean(value: Boolean, key: String) {
        // Each writer opens its own editor and applies it, so calling several setters in a row
        // causes several separate commits.
        prefs.edit()
            .putBoolean(key, value)
            .apply()
    }

    private fun writeFloat(value: Float, key: String) {
        prefs.edit()
            .putFloat(key, value)
            .apply()
    }

    private fun writeInt(value: Int, key: String) {
        prefs.edit()
            .putInt(key, value)
            .apply()
    }

    private fun writeLong(value: Long, key: String) {
        prefs.edit()
            .putLong(key, value)
            .apply()
    }

    fun writeObject(data: Any, key: String) {
        // Serializes with the same JsonMapper instance that readObject uses, so the value
        // round-trips through readObject with a matching class.
        prefs.edit()
            .putString(key, JsonMapper.getInstance().toJson(data))
            .apply()
    }

    private fun writeString(value: String?, key: String) {
        prefs.edit()
            .putString(key, value)
            .apply()
    }

    private fun saveRecordingSettings(recording: CheckResponse.RecordingSettings?) {
        // A null argument writes nothing and keeps the older recording settings.
        if (recording != null) writeObject(recording, "SDK_RECORDING_SETTINGS")
    }

    @JvmStatic
    fun setReferrer(referrer: String, source: String) {
        // Sets the force flag first, then stores the value and the source. Each step is applied
        // separately, so a reader running between them can see the flag set before the new value
        // is stored.
        setReferrerUpdateForce(true)
        setReferrerValue(referrer)
        setReferrerSource(source)
    }

    fun setReferrerSource(source: String) {
        writeString(source, "REFERRER_SOURCE")
    }

    fun setReferrerUpdateForce(referrerUpdateForce: Boolean) {
        writeBoolean(referrerUpdateForce, "REFERRER_UPDATE_FORCE")
    }

    fun setReferrerValue(referrer: String) {
        writeString(referrer, "REFERRER_VALUE")
    }

    @JvmStatic
    fun setSdkFrameRate(sdkFrameRate: Int) {
        // Overrides the default of 2 that getSdkFrameRate returns when this key is unset.
        writeInt(sdkFrameRate, "SDK_FRAME_RATE")
    }

    @JvmStatic
    fun setSdkInitResponse(initResponse: InitResponse) {
        writeObject(initResponse, "SDK_INIT_RESPONSE")
    }

    fun setSdkVideoSize(videoSize: VideoSize) {
        writeObject(videoSize, "SDK_VIDEO_SIZE")
    }

    fun setServerInternalRenderingMode(mode: String?) {
        // A null value removes the key, because Android's putString treats null as a removal.
        writeString(mode, "SERVER_INTERNAL_RENDERING_MODE")
    }

    fun setSessionCustomUserId(identifier: String) {
        writeString(identifier, "SESSION_CUSTOM_USER_ID")
    }

    fun setSessionCustomUserProps(sessionProps: String?) {
        // A null value removes the stored props, and getSessionCustomUserProps then returns null.
        writeString(sessionProps, "SESSION_CUSTOM_USER_PROPS")
    }

    fun setSettingKey(key: String) {
        // Once set, getSettingKey returns this value instead of "NOT_DEFINED".
        writeString(key, "SDK_SETTING_KEY")
    }
}
