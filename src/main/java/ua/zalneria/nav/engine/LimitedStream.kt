package ua.zalneria.nav.engine

import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream

/** A stream that refuses to pass more than [max] bytes — the cap applies to what is
 *  READ, not merely what was declared. */
internal class LimitedStream(
    inner: InputStream,
    private val max: Long
) : FilterInputStream(inner) {
    private var read = 0L
    /** Counts [n] bytes (when it is positive) against the cap, then passes them through. */
    private fun count(n: Int): Int {
        if (n > 0) {
            read += n
            // Exactly max bytes are allowed. The bytes that cross the cap have already been taken
            // from the inner stream when this throws.
            if (read > max) throw IOException("dump too large")
        }
        return n
    }
    override fun read(): Int {
        val value = super.read()
        // FilterInputStream.read(ByteArray) calls the three-argument read, so every read path is
        // counted.
        if (value >= 0) count(1)
        return value
    }
    override fun read(b: ByteArray, off: Int, len: Int): Int =
        count(super.read(b, off, len))
}
