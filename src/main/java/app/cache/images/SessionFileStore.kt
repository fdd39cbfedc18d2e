/*
 * Keeps per-session data under a "sessions" folder in the app's files directory, and reads, writes
 * and deletes the files in it. Every path comes from buildFile and buildPath, which join the
 * sessions root, a session key, fixed folder names and vararg suffixes, and can create the parent
 * folders first. Most I/O helpers report or log errors and return null, false or nothing instead
 * of throwing. tryToFreeSpace compares a cached folder size from FolderSizeCalculator, stored
 * through SdkPreferences, with free space and may delete one session. checkConsistency wipes all
 * sessions and preferences when SdkPreferences.isStorageConsistent() is false or the first
 * session's stored config fails validation.
 */
package app.cache.images

import android.graphics.Bitmap
import android.os.StatFs
import app.core.api.internal.ComponentRegistry
import app.core.api.internal.util.json.JsonMapper
import app.core.api.model.analytics.event.AnalyticsEvent
import app.core.api.model.config.remote.video.defaults.ConfigDefaults
import app.core.api.internal.consistency.FieldRule
import app.core.api.serialization.JsonDeserializer
import app.core.api.serialization.JsonSerializable
import app.core.api.serialization.ResponseValidator
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

object SessionFileStore {
    private val TAG = SessionFileStore::class.java.simpleName
    private val SEPARATOR = File.separator
    /**
     * Read once, when the object is first used, so ContextExtractor.appContext must be ready
     * before any member of SessionFileStore is touched.
     */
    private val FILES_ROOT_PATH = ContextExtractor.appContext.filesDir.toString()
    private val SESSIONS_ROOT_FOLDER_PATH = "${FILES_ROOT_PATH}${SEPARATOR}sessions"

    /**
     * Created on the first tryToFreeSpace call and then reused, so its cached size, pending
     * refresh and thread pool last across calls.
     */
    private var folderSizeCalculator: FolderSizeCalculator? = null

    /**
     * deleteRecursively removes a folder together with everything inside it; a missing file is
     * skipped and failures are reported, not thrown.
     */
    @JvmStatic
    fun deleteFile(file: File) {
        try {
            if (file.exists()) file.deleteRecursively()
        } catch (e: Exception) {
            Diagnostics.report(-1, TAG, e)
        }
    }

    /**
     * Returns null, not an empty string, when the file is missing or cannot be read, and callers
     * such as isSessionValid and readAnalyticsEvents rely on that null.
     */
    @JvmStatic
    fun readFileText(fileToRead: File): String? {
        Logger.info(-1, TAG, "Reading file from path=[${fileToRead.path}")
        var content: String? = null
        try {
            if (fileToRead.exists()) {
                content = fileToRead.readText()
            }
        } catch (e: Exception) {
            Diagnostics.report(-1, TAG, e)
        }
        Logger.debug(-1, TAG, "Content read:\n${content ?: "null"}")
        return content
    }

    /**
     * Gives null both when the file is missing and when JsonMapper cannot parse its content into
     * desiredClass, so callers cannot tell these cases apart.
     */
    @JvmStatic
    fun <T> loadCachedObject(cacheFile: File, desiredClass: Class<T>): T? {
        val content = readFileText(cacheFile)
        var result: T? = null
        if (content != null) {
            Logger.info(-1, "Cache", "Load object from cache: desiredClass=[${desiredClass.simpleName}] filePath=[${cacheFile.path}]")
            Logger.debug(-1, "Cache", "Cached object content:\n$content")
            try {
                result = JsonMapper.getInstance().fromJson(content, desiredClass)
            } catch (e: Exception) {
                Diagnostics.report(-1, TAG, e)
            }
        }
        return result
    }

    @JvmStatic
    fun writeJsonToFile(json: JSONObject, file: File) {
        writeContentToFile(json.toString(), file)
    }

    /**
     * Deletes only the entries accepted by FolderFilter; a null listing from a missing folder is
     * passed on to deleteFiles, which ignores it.
     */
    @JvmStatic
    fun deleteFilesInFolder(folder: File) {
        deleteFiles(folder.listFiles(FolderFilter.instance))
    }

    /**
     * Only IOException is caught and logged; other exceptions reach the caller. The parent folder
     * must already exist, for example by building the path with shouldCreateDirs set to true.
     */
    @JvmStatic
    fun writeContentToFile(content: String, file: File) {
        Logger.info(-1, TAG, "Writing file to path=[${file.path}]")
        Logger.debug(-1, TAG, "Content to write:\n$content")
        try {
            // Create the new file
            file.createNewFile()

            // createNewFile returns false for an existing file, and writeText still replaces the
            // whole content, so an earlier write is overwritten and never appended to.
            file.writeText(content)
        } catch (e: IOException) {
            Logger.error(-1, TAG, "writeContentToFile: ${file.path} FAILED")
        }
    }

    /**
     * exists() is called once for the log line and again for the result, so the two values can
     * differ if the file changes in between.
     */
    @JvmStatic
    fun fileExists(file: File): Boolean {
        var result = false
        try {
            Logger.info(-1, TAG, "Check if file exists: file=[%s (%s)] exists=[%b]".format(file.name, file.path, file.exists()))
            result = file.exists()
        } catch (e: Exception) {
            Diagnostics.report(-1, TAG, e)
        }
        return result

    }

    /**
     * A null array does nothing; each deletion goes through deleteFile, which reports its own
     * errors.
     */
    fun deleteFiles(files: Array<File>?) {
        try {
            files?.forEach { file ->
                deleteFile(file)
            }
        } catch (e: Exception) {
            Diagnostics.report(-1, TAG, e)
        }
    }

    /**
     * Runs its check only while SdkPreferences.shouldCheckConsistency is set;
     * markConsistencyChecked at the end applies to both outcomes, so later calls return early.
     */
    fun checkConsistency() {
        if (!SdkPreferences.shouldCheckConsistency) {
            Logger.info(9, "Consistency", "SDK files and preferences consistency already checked.")
            return
        }
        // The files are kept when preferences are consistent and isFirstSessionValid() returns true:
        // no session yet, or a first session whose config is missing or passes the validator.
        if (SdkPreferences.isStorageConsistent() && isFirstSessionValid()) {
            Logger.info(9, "Consistency", "SDK files and preferences are consistent.")
        } else {
            Logger.warn(9, "Consistency", "SDK files and preferences are inconsistent -> removing all")
            // Preferences are cleared before the session folders are deleted; a failure while
            // deleting is reported by deleteFile and does not stop markConsistencyChecked from
            // running.
            SdkPreferences.clearAll()
            deleteAllSessions()
        }
        SdkPreferences.markConsistencyChecked()
    }

    /**
     * Extends File so that measureFolder can walk the calculator itself as the sessions root. The
     * measured size is stored with a timestamp in SdkPreferences and is trusted for CACHE_TTL_MS.
     */
    class FolderSizeCalculator(folderPath: String) : File(folderPath) {
        companion object {
            private val CACHE_TTL_MS = TimeUnit.SECONDS.toMillis(30) // 30 seconds
        }

        /**
         * Two worker threads run refreshTask; only the most recent submission is tracked in
         * pendingRefresh.
         */
        private val executor = Executors.newFixedThreadPool(2)
        private val refreshTask = createRefreshTask()
        private var pendingRefresh: Future<*>? = null

        /**
         * A fresh cache returns quickly: for a size cached 10 s ago, the cached value is returned
         * and a background remeasure is queued. For one cached 40 s ago, or none at all, the
         * folder is walked on the caller's thread. An exception from SdkPreferences.getFolderSize
         * counts as no cache.
         */
        fun getFolderSize(): Long {
            val cachedSize = try {
                SdkPreferences.getFolderSize()
            } catch (e: Exception) {
                null
            }

            return when {
                // No usable cached size: measure synchronously.
                isCacheStale(cachedSize) -> {
                    cancelPendingRefresh()
                    measureAndCacheSize()
                }
                else -> {
                    cancelPendingRefresh()
                    // The background task writes a new FolderSize, so the next call within 30 s
                    // sees a value at most one refresh old; an earlier queued refresh was
                    // cancelled just above.
                    pendingRefresh = executor.submit(refreshTask)
                    cachedSize?.let {
                        val size = it.size
                        Logger.debug(-1, TAG, "[Fast] SDK folder size loaded from cache: ${
                            Diagnostics.formatSize(size)
                        }")
                        size
                    } ?: measureAndCacheSize()
                }
            }
        }

        /**
         * Only files count, and JPG files are left out by the filter. A missing folder or any error
         * gives 0.
         */
        private fun measureFolder(folderToMeasure: File?): Long {
            var size = 0L
            try {
                if (folderToMeasure?.exists() == true) {
                    size = folderToMeasure.walk()
                        .filter { it.isFile && NonJpgFileFilter.instance.accept(it) }
                        .map { it.length() }
                        .sum()
                }
            } catch (e: Exception) {
                Diagnostics.report(-1, TAG, e)
            }
            return size
        }

        private fun isCacheStale(cachedSize: FolderSize?): Boolean {
            // Example: a timestamp of 1,000 and a current time of 31,500 give an age of 30,500 ms,
            // which is over 30,000, so the cache is stale.
            return cachedSize == null || System.currentTimeMillis() - cachedSize.timestamp > CACHE_TTL_MS
        }

        /**
         * A single Runnable is built once and resubmitted on each fast-path call; it measures the
         * whole folder and overwrites the cached size with the current time.
         */
        private fun createRefreshTask(): Runnable {
            return Runnable {
                val freshSize = measureFolder(this@FolderSizeCalculator)
                SdkPreferences.setFolderSize(FolderSize(freshSize))
            }
        }

        /**
         * cancel(true) interrupts a running measurement; a walk that does not check interruption
         * can still finish and store its result.
         */
        private fun cancelPendingRefresh() {
            pendingRefresh?.let {
                it.cancel(true)
                pendingRefresh = null
            }
        }

        /**
         * Called on the slow path; it stores its own result, so the next call within the TTL takes
         * the fast path.
         */
        private fun measureAndCacheSize(): Long {
            val size = measureFolder(this@FolderSizeCalculator)
            SdkPreferences.setFolderSize(FolderSize(size))
            Logger.debug(-1, TAG, "[Slow] SDK folder size calculated: ${
                Diagnostics.formatSize(size)
            }")
            return size
        }
    }

    /**
     * Holds a measured size in bytes and the wall-clock time it was taken, which defaults to
     * construction time; isCacheStale compares that time with CACHE_TTL_MS.
     */
    data class FolderSize(
        var size: Long,
        var timestamp: Long = System.currentTimeMillis()
    ) : JsonSerializable {

        @Throws(JSONException::class)
        override fun toJson(): JSONObject {
            val json = JSONObject()
            json.put("size", size)
            json.put("timestamp", timestamp)
            return json
        }

        /**
         * Both fields are listed with the same FieldRule flag and read back with getLong, so JSON
         * with either key missing makes fromJson throw JSONException.
         */
        companion object : JsonDeserializer<FolderSize> {
            val CONSISTENCY_LIST = listOf(
                FieldRule("size", false),
                FieldRule("timestamp", false)
            )

            @Throws(JSONException::class)
            override fun fromJson(json: JSONObject): FolderSize = FolderSize(json.getLong("size"), json.getLong("timestamp"))
        }
    }

    /**
     * Resolves to <sessions>/<sessionKey>/session_setting/session_init_info.txt.
     */
    @JvmStatic
    fun sessionInitInfoFile(
        shouldCreateDirs: Boolean,
        sessionKey: String
    ): File = sessionSettingFolder(false, shouldCreateDirs, sessionKey, "session_init_info.txt")

    /**
     * Places files under <sessions>/<sessionKey>/session/, for example <key>/session/4/session.txt
     * through sessionTextFile.
     */
    fun sessionPathForParts(
        isFolder: Boolean,
        shouldCreateDirs: Boolean,
        sessionKey: String,
        vararg suffixes: String
    ): File = buildFile(isFolder, shouldCreateDirs, sessionKey, "session", suffixes)

    @JvmStatic
    fun sessionSettingFolder(
        isFolder: Boolean,
        shouldCreateDirs: Boolean,
        sessionKey: String,
        vararg suffixes: String
    ): File = buildFile(isFolder, shouldCreateDirs, sessionKey, "session_setting", suffixes)

    /**
     * Example: key "k" gives <sessions>/<sessionKey>/session_setting/k/session_recording_info.txt.
     */
    @JvmStatic
    fun sessionRecordingInfoFile(shouldCreateDirs: Boolean, sessionKey: String, key: String): File {
        return sessionSettingFolder(false, shouldCreateDirs, sessionKey, key, "session_recording_info.txt")
    }

    /**
     * Points to the same video_images/<index>/config_raw.txt that isSessionValid reads to validate
     * a session.
     */
    @JvmStatic
    fun rawConfigFileByIndex(shouldCreateDirs: Boolean, sessionKey: String, fileIndex: Int): File {
        return videoImagesFolder(false, shouldCreateDirs, sessionKey, fileIndex.toString(), "config_raw.txt")
    }

    @JvmStatic
    fun sessionInfoFileByIndex(shouldCreateDirs: Boolean, sessionKey: String, fileIndex: Int): File {
        return sessionTextFile(shouldCreateDirs, sessionKey, fileIndex.toString())
    }

    fun sessionTextFile(shouldCreateDirs: Boolean, sessionKey: String, recordNumber: String): File {
        return sessionPathForParts(false, shouldCreateDirs, sessionKey, recordNumber, "session.txt")
    }

    @JvmStatic
    fun sessionRecordFileByIndex(shouldCreateDirs: Boolean, sessionKey: String, fileIndex: Int): File {
        return sessionRecordFile(shouldCreateDirs, sessionKey, fileIndex.toString())
    }

    fun sessionAnalyticsDataFileByIndex(shouldCreateDirs: Boolean, sessionKey: String, fileIndex: Int) = sessionAnalyticsDataFile(shouldCreateDirs, sessionKey, fileIndex.toString())
    /**
     * The new file is named after the number of entries already in the folder: a folder holding 2
     * files gives "2_analytics_data", and a missing folder gives "0_analytics_data". The path sits
     * under session/analytics/<recordNumber>/.
     */
    fun sessionAnalyticsDataFile(shouldCreateDirs: Boolean, sessionKey: String, recordNumber: String) = sessionFolder(true, shouldCreateDirs, sessionKey, recordNumber).run { File(this, "${countFiles(this)}_analytics_data") }

    @JvmStatic
    fun sessionFolder(isFolder: Boolean, shouldCreateDirs: Boolean, sessionKey: String, vararg suffixes: String) = buildFile(isFolder, shouldCreateDirs, sessionKey, "session", "analytics", suffixes)

    /**
     * listFiles returns null for a missing folder or a plain file, and that case is counted as 0.
     */
    private fun countFiles(folder: File): Any = folder.listFiles()?.size ?: 0L

    /**
     * Stores the events as one JSON array in a single file, overwriting any earlier content;
     * readAnalyticsEvents reads such files back.
     */
    fun savePersistedData(file: File, events: ArrayList<AnalyticsEvent>) {
        Logger.info(-1, "Cache", "Save analytics events to cache: path=[${file.path}]")
        writeContentToFile(JsonMapper.getInstance().toJsonArray(events), file)
    }

    /**
     * Removes every direct child of the sessions root, which means every session folder, and does
     * nothing if the root is missing.
     */
    private fun deleteAllSessions() = deleteFiles(File(SESSIONS_ROOT_FOLDER_PATH).listFiles())

    /**
     * Only the first entry of the sessions folder is checked, in whatever order listFiles returns;
     * an empty or missing folder counts as valid.
     */
    private fun isFirstSessionValid(): Boolean {
        val sessions = File(SessionFileStore.SESSIONS_ROOT_FOLDER_PATH).listFiles()
        return if (sessions.isNullOrEmpty()) {
            true
        } else {
            isSessionValid(sessions[0])
        }
    }

    /**
     * A session counts as valid when it has no video_images entries or the first one has no readable
     * config_raw.txt; otherwise the result of the validator is returned.
     */
    private fun isSessionValid(session: File): Boolean {
        val configs = File(session, "video_images").listFiles()
        if (configs.isNullOrEmpty()) return true

        val rawConfig = readFileText(File(configs[0], "config_raw.txt"))
            ?: return true

        return ResponseValidator.instance.validate(rawConfig, ConfigDefaults.create())
    }

    /**
     * Returns true when writing may go ahead without deleting anything or when one session folder
     * was deleted. A true result after a deletion does not re-check that the limits are now met.
     */
    @JvmStatic
    fun tryToFreeSpace(): Boolean {
        val calculator = folderSizeCalculator ?: FolderSizeCalculator(SESSIONS_ROOT_FOLDER_PATH)
        folderSizeCalculator = calculator
        val folderSize = calculator.getFolderSize()
        val freeMemory = getFreeMemory()

        // Define thresholds for different scenarios
        val maxUsageThreshold = (freeMemory * 0.2).toInt() // Use max 20% of free memory
        // Example: with 500 MB free, 20% is 100 MB and min(200 MB, 100 MB) is 100 MB, so a 120 MB
        // folder fails the check. With 40 MB free the 50 MB minimum fails regardless of folder
        // size. Above about 10.7 GB free, toInt saturates at Int.MAX_VALUE and the 200 MB hard
        // limit applies.
        val criticalThreshold = 50_000_000 // 50 MB absolute minimum free space
        val hardLimit = 200_000_000 // 200 MB absolute maximum for SDK

        // Check if we should allow writing
        val conditionToWrite = folderSize <= minOf(hardLimit, maxUsageThreshold) && freeMemory >= criticalThreshold
        // deleteOldestSession runs only when the condition fails, and it deletes at most one
        // folder per call.
        val isSpaceCleared = conditionToWrite || deleteOldestSession()
        Logger.info(-1, TAG, "tryToFreeSpaceForWrite success=[$isSpaceCleared]")

        return isSpaceCleared
    }

    /**
     * Sorts the session folders with SessionAgeComparator and deletes the first one, unless its
     * name equals the current session key. A missing root or any exception gives false.
     */
    private fun deleteOldestSession(): Boolean {
        return try {
            val sortedChildren = File(SessionFileStore.SESSIONS_ROOT_FOLDER_PATH)
                .listFiles()
                .sortedWith(SessionAgeComparator())

            val oldestSessionFolder = sortedChildren.firstOrNull()

            if (oldestSessionFolder != null &&
                ComponentRegistry.sessionManager().currentSessionKey() != oldestSessionFolder.name
            ) {
                deleteFile(oldestSessionFolder)
                true
            } else {
                false
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Free space is measured in bytes on the file system that holds the app's files directory, as
     * block size times available blocks; tryToFreeSpace compares it with byte-based limits.
     */
    fun getFreeMemory(): Long {
        val internalStorageForSDK = StatFs(SessionFileStore.FILES_ROOT_PATH)

        val availableBlocks = StatFsCompat.availableBlocks(internalStorageForSDK)
        val freeMemory = StatFsCompat.blockSize(internalStorageForSDK) * availableBlocks

        Logger.warn(-1, "Memory", "Free memory [%s]".format(Diagnostics.formatSize(freeMemory)))
        return freeMemory
    }

    /**
     * Same calculation as getFreeMemory, but it uses the total block count instead of the
     * available blocks.
     */
    fun getTotalMemory(): Long {
        val internalStorageForSDK = StatFs(SessionFileStore.FILES_ROOT_PATH)

        val totalBlocks = StatFsCompat.blockCount(internalStorageForSDK)
        val totalMemory = StatFsCompat.blockSize(internalStorageForSDK) * totalBlocks

        Logger.warn(-1, "Memory", "Total memory [%s]".format(Diagnostics.formatSize(totalMemory)))
        return totalMemory
    }

    /**
     * Example: key "abc" with suffixes "3" and "7.jpg" resolves to
     * <sessions>/abc/video_images/3/7.jpg.
     */
    @JvmStatic
    fun videoImagesFolder(
        isFolder: Boolean,
        shouldCreateDirs: Boolean,
        sessionKey: String,
        vararg suffixes: String
    ): File = buildFile(isFolder, shouldCreateDirs, sessionKey, "video_images", suffixes)

    /**
     * Creates a folder path only when it is missing; mkdirs also creates any missing parents, and
     * errors are reported rather than thrown.
     */
    private fun ensureFolderExists(isFolder: Boolean, path: String) {
        try {
            File(withTrailingSeparator(isFolder, path)).run {
                if (!exists()) mkdirs()
            }
        } catch (e: Exception) {
            Diagnostics.report(-1, TAG, e)
        }
    }

    /**
     * Callers pass their suffixes vararg as a single Array element, and flattenToStrings spreads
     * it into path segments. When shouldCreateDirs is set, folders are created before the File is
     * returned; the file itself is never created.
     */
    fun buildFile(
        isFolder: Boolean,
        shouldCreateDirs: Boolean,
        vararg pathParts: Any?
    ): File {
        val fullPath = buildPath(isFolder, pathParts.asList())
        // For a file path only the parent folders are created, through withTrailingSeparator, so a
        // later write does not fail on a missing folder.
        if (shouldCreateDirs) {
            ensureFolderExists(isFolder, fullPath)
        }
        return File(fullPath)
    }

    /**
     * Example: parts ("abc", "video_images", ["3", "config.txt"]) give
     * "<filesDir>/sessions/abc/video_images/3/config.txt". The isFolder flag only adds a
     * trailing separator.
     */
    fun buildPath(isFolder: Boolean, pathParts: List<Any?>) = buildString {
        append(SESSIONS_ROOT_FOLDER_PATH)
        flattenToStrings(pathParts).forEach {
            append(SEPARATOR)
            append(it)
        }
        if (isFolder) append(SEPARATOR)
    }

    fun configFileByIndex(shouldCreateDirs: Boolean, sessionKey: String, fileIndex: Int): File {
        return videoImagesFolder(false, shouldCreateDirs, sessionKey, fileIndex.toString(), "config.txt")
    }

    /**
     * Frames are stored as <folderIndex>/<fileIndex>.jpg; files with the .jpg extension are the
     * ones the size filter leaves out.
     */
    fun videoImageFile(shouldCreateDirs: Boolean, sessionKey: String, folderIndex: Int, fileIndex: Int): File = videoImagesFolder(false, shouldCreateDirs, sessionKey, folderIndex.toString(), fileIndex.toString() + ".jpg")

    @JvmStatic
    fun sessionRecordFile(shouldCreateDirs: Boolean, sessionKey: String, recordNumber: String) = videoImagesFolder(false, shouldCreateDirs, sessionKey, recordNumber, "session_record.mp4")

    @JvmStatic
    fun durationConfigFile(shouldCreateDirs: Boolean, sessionKey: String, recordNumber: String) = videoImagesFolder(false, shouldCreateDirs, sessionKey, recordNumber, "config_duration.txt")

    @JvmStatic
    fun durationConfigFileByIndex(shouldCreateDirs: Boolean, sessionKey: String, fileIndex: Int): File {
        return durationConfigFile(shouldCreateDirs, sessionKey, fileIndex.toString())
    }

    @JvmStatic
    fun analyticsFolder(isFolder: Boolean, shouldCreateDirs: Boolean, sessionKey: String, vararg suffixes: String): File = buildFile(isFolder, shouldCreateDirs, sessionKey, "analytics", suffixes)

    @JvmStatic
    fun sessionSubfolder(isFolder: Boolean, shouldCreateDirs: Boolean, sessionKey: String, vararg suffixes: String): File = buildFile(isFolder, shouldCreateDirs, sessionKey, suffixes)

    /**
     * use closes the stream even if compress throws; an IOException from opening or flushing
     * reaches the caller. compressionQuality follows Bitmap.compress, from 0 to 100.
     */
    @Throws(IOException::class)
    fun saveBitmapAsJpeg(
        bitmap: Bitmap,
        compressionQuality: Int,
        file: File
    ) {
        FileOutputStream(file).use { os ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, compressionQuality, os)
            os.flush()
        }
    }

    /**
     * Each file in the folder is parsed as a JSON array of events and appended in listing order.
     * An error in one file stops the loop, but events already collected are still returned.
     */
    @JvmStatic
    fun readAnalyticsEvents(folder: File): ArrayList<AnalyticsEvent> {
        val persisted: ArrayList<AnalyticsEvent> = arrayListOf()
        Logger.info(-1, "Cache", "Load analytics events from folder=[${folder.path}]")
        try {
            val files = folder.listFiles()
            files?.forEach { file ->
                readFileText(file)?.let {
                    persisted.addAll(AnalyticsEvent.fromJsonArray(JSONArray(it)))
                }
            }
        } catch (e: Exception) {
            Diagnostics.report(-1, "Cache", e)
        }
        return persisted
    }

    fun analyticsDataFileByIndex(shouldCreateDirs: Boolean, sessionKey: String, fileIndex: Int) = analyticsDataFile(shouldCreateDirs, sessionKey, fileIndex.toString())

    /**
     * Same naming scheme as sessionAnalyticsDataFile, but under
     * <sessionKey>/analytics/<recordNumber>/, without the session segment.
     */
    fun analyticsDataFile(shouldCreateDirs: Boolean, sessionKey: String, recordNumber: String): File = analyticsFolder(true, shouldCreateDirs, sessionKey, recordNumber).run { File(this, "${countFiles(this)}_analytics_data") }

    /**
     * True only when the folder exists and has at least one entry; any exception gives false.
     */
    @JvmStatic
    fun isFolderWorthHandling(folder: File): Boolean {
        var worthHandling = false
        try {
            worthHandling = folder.exists() && folder.listFiles()?.isNotEmpty() == true
            Logger.info(-1, TAG, "Check if folder is worth handling: folder=[${folder.path}] worthHandling=[$worthHandling]")
        } catch (e: Exception) {
            Diagnostics.report(-1, TAG, e)
        }
        return worthHandling
    }

    /**
     * When isFolder is false the path ends in a file name, so everything after the last
     * separator is dropped and only the parent folders are created; when true the path already
     * ends in a separator and is kept whole.
     */
    private fun withTrailingSeparator(isFolder: Boolean, path: String): String = if (isFolder) path else path.substringBeforeLast(SEPARATOR) + SEPARATOR

    /**
     * Flattens only one level of nesting. Items that are not strings, such as null or numbers, are
     * dropped, so a non-string part silently disappears from the path.
     */
    private fun flattenToStrings(list: List<Any?>): Array<String> {
        val resultList = mutableListOf<String>()
        for (item in list) {
            when (item) {
                is String -> resultList.add(item)
                is Array<*> -> {
                    for (subItem in item) {
                        if (subItem is String) {
                            resultList.add(subItem)
                        }
                    }
                }
            }
        }
        return resultList.toTypedArray()
    }
}
