/*
 * A FileFilter that passes directories only, through one shared instance.
 */
package app.cache.images

import java.io.File
import java.io.FileFilter

/** Accepts folders only. */
class FolderFilter : FileFilter {
    companion object {
        val instance = FolderFilter()
    }

    override fun accept(file: File): Boolean = file.isDirectory
}
