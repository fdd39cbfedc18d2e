/*
 * Checks where the session file store puts its files and folders, how analytics files are numbered
 * within a folder, how the folder size is cached, and when the free-space rule deletes a session.
 * The root field holds the sessions folder, which is emptied before each test, and the expected
 * paths are built from it. The size and free-space tests also read and plant the cached size in
 * SdkPreferences, which the store consults.
 */
package app.cache.images

import app.core.api.internal.ComponentRegistry
import app.core.api.internal.SdkInitProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowStatFs
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SessionFileStoreTest {
    /**
     * The sessions folder path, used as the prefix of every expected path.
     */
    private lateinit var root: String

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(SdkInitProvider::class.java)
        root = SessionFileStore.buildPath(false, emptyList())
        SessionFileStore.deleteFile(File(root))
    }

    @Test
    fun sessionPaths() {
        assertTrue(root.endsWith("/files/sessions")) // the files folder of the first context the store met
        // Paths follow root/key/kind/record/file: record 3, frame 7 gives video_images/3/7.jpg.
        assertEquals("$root/k/video_images/3/7.jpg", SessionFileStore.videoImageFile(false, "k", 3, 7).path)
        assertEquals("$root/k/session/2/session.txt", SessionFileStore.sessionInfoFileByIndex(false, "k", 2).path)
        // buildPath flattens nested arrays and drops null and the numbers: "k", 5, null, ["a", 1]
        // gives k/a.
        assertEquals("$root/k/a", SessionFileStore.buildPath(false, listOf<Any?>("k", 5, null, arrayOf<Any>("a", 1))))
        // With false as the first argument, only the path is built; no folder is made.
        assertFalse(File("$root/k").exists())

        val info = SessionFileStore.sessionRecordingInfoFile(true, "k", "r")
        assertEquals("$root/k/session_setting/r/session_recording_info.txt", info.path)
        // With true, the parent folders are made but the file itself isn't.
        assertTrue(info.parentFile!!.isDirectory && !info.exists())
        // A second true makes the last part a folder.
        assertTrue(SessionFileStore.buildFile(true, true, "k", "folder").isDirectory)
    }

    @Test
    fun analyticsFilesAreNumberedInTheirFolder() {
        // Each call writes "[]" into the file it got, so the next call sees one more file in the
        // folder.
        val names = (1..2).map {
            SessionFileStore.sessionAnalyticsDataFile(true, "k", "0").also { file -> file.writeText("[]") }.path
        }
        // The first file is numbered 0 and the second 1, the next number after the files already
        // there.
        assertEquals(listOf("$root/k/session/analytics/0/0_analytics_data", "$root/k/session/analytics/0/1_analytics_data"), names)
        // Here the index picks the record folder (1) under analytics, and the file in it is number
        // 0.
        assertEquals("$root/k/analytics/1/0_analytics_data", SessionFileStore.analyticsDataFileByIndex(true, "k", 1).path)
    }

    @Test
    fun folderSizeIsCachedForThirtySeconds() {
        val folder = File(root, "k").apply { mkdirs() }
        File(folder, "a.txt").writeText("0123456789")
        File(folder, "b.jpg").writeText("x".repeat(100))
        // The .jpg file's 100 bytes are left out, so the size is a.txt's 10 bytes.
        val size = 10L // files only, JPG files not
        val calculator = SessionFileStore.FolderSizeCalculator(root)
        assertEquals(size, calculator.getFolderSize()) // measured
        // A measurement is also written into the preferences as the cached size.
        assertEquals(size, SdkPreferences.getFolderSize()!!.size)

        // A size planted without a time counts as fresh, so the next call returns 999 and measures
        // again in the background.
        SdkPreferences.setFolderSize(SessionFileStore.FolderSize(999))
        assertEquals(999L, calculator.getFolderSize()) // fresh cache, refreshed in the background
        val deadline = System.currentTimeMillis() + 5000
        // Polls every 10 ms for up to 5 seconds until the background measure replaces 999.
        while (SdkPreferences.getFolderSize()!!.size != size && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertEquals(size, SdkPreferences.getFolderSize()!!.size)

        // A cache 31 seconds old is past the 30-second limit, so the folder is measured again
        // before returning.
        SdkPreferences.setFolderSize(SessionFileStore.FolderSize(999, System.currentTimeMillis() - 31_000))
        assertEquals(size, calculator.getFolderSize()) // stale cache, measured again
    }

    @Test
    fun freeSpaceRuleDeletesTheOldestOtherSession() {
        val filesDir = File(root).parent!!
        // The session in use, whose folder the rule never deletes.
        val current = ComponentRegistry.sessionManager().currentSessionKey()
        // Gives "old" a modified time of 1000 ms, so it is the oldest session.
        File(root, "old").apply { mkdirs() }.setLastModified(1_000)
        File(root, current).mkdirs()

        ShadowStatFs.registerStats(filesDir, 100_000, 100_000, 100_000) // 409.6 MB free
        // With the cached size small next to the free space, nothing is deleted and the call still
        // reports true.
        assertTrue(SessionFileStore.tryToFreeSpace())
        assertTrue(File(root, "old").exists())

        // 100 MB exceeds 20% of 409.6 MB (81.92 MB), so the oldest session other than the current
        // one is deleted.
        SdkPreferences.setFolderSize(SessionFileStore.FolderSize(100_000_000)) // above 20% of the free space
        assertTrue(SessionFileStore.tryToFreeSpace())
        assertFalse(File(root, "old").exists())

        // 10,000 free blocks of 4096 bytes give 40.96 MB, under the 50 MB floor.
        ShadowStatFs.registerStats(filesDir, 100_000, 10_000, 10_000) // 40.96 MB free: below 50 MB
        assertFalse(SessionFileStore.tryToFreeSpace()) // only the session in use is left
        assertTrue(File(root, current).exists())
    }
}
