package ua.zalneria.nav.engine

import java.io.File
import java.util.Comparator

/** Упорядковує файли запису від новіших до старіших. */
class RecentRecordingComparator : Comparator<File> {
    /**
     * Newest first. A missing file reports lastModified 0 and sorts last.
     */
    override fun compare(
        first: File,
        second: File,
    ): Int = second.lastModified().compareTo(first.lastModified())
}
