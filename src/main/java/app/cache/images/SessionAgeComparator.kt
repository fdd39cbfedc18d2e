package app.cache.images

import java.io.File

/** Orders session folders oldest first, by their last modification time. */
class SessionAgeComparator : Comparator<File> {
    override fun compare(first: File, second: File): Int =
        first.lastModified().compareTo(second.lastModified())
}
