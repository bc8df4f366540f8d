/*
 * Exposes the source's BufferedReader as an iterator of lines. hasNext reads one line ahead into
 * pendingLine, and next hands that line out and clears the field, so each line is read only once.
 */
package app.io

import java.io.BufferedReader
import java.util.NoSuchElementException

class LineIterator(@JvmField val source: LineSource) : Iterator<String> {
    @JvmField
    var pendingLine: String? = null

    @JvmField
    var exhausted = false

    override fun hasNext(): Boolean {
        if (pendingLine == null && !exhausted) {
            pendingLine = (source.reader as BufferedReader).readLine()
            // Once readLine returns null at the end of input, exhausted stops any further reads.
            if (pendingLine == null) exhausted = true
        }
        return pendingLine != null
    }

    override fun next(): String {
        // Calling next without hasNext still works, since next calls it itself. Past the end, next
        // throws NoSuchElementException.
        if (!hasNext()) throw NoSuchElementException()
        return pendingLine!!.also { pendingLine = null }
    }
}
