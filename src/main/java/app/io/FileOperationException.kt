/*
 * Builds an IOException whose message names the source file, then the target if one is given, then
 * the reason.
 */
package app.io

import java.io.File
import java.io.IOException

/** Message has the form "source -> target: reason". */
open class FileOperationException(
    source: File,
    target: File?,
    reason: String,
) : IOException(buildString {
    append(source.toString())
    /**
     * A null target drops the arrow, giving for example "a.txt: denied".
     */
    if (target != null) append(" -> $target")
    append(": $reason")
})
