package ua.zalneria.nav.data

import java.io.BufferedInputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.util.zip.GZIPInputStream
import ua.zalneria.core.radio.OpenCellIdCsv

/**
 * Imports a community OpenCellID CSV dump into the cell layer.
 *
 * Any cell this device has already measured for itself is never touched.
 *
 * The parser is [OpenCellIdCsv].
 */
internal object CellImport {

    private suspend fun flush(dao: EmitterDao, buf: List<EmitterEntity>) {
        val keys = buf.map { it.key }
        val known = dao.byKeys(keys)
            .asSequence()
            .filter { it.n > 0 }          // measured by us
            .map { it.key }
            .toHashSet()
        // Stored rows with n > 0 are our own measurements, so they are left out and the upsert
        // cannot overwrite them. Stored rows with n of 0 are replaced. If no key matches, the
        // batch is written unchanged.
        val toWrite = if (known.isEmpty()) buf else buf.filter { it.key !in known }

        dao.upsert(toWrite)
    }

    /**
     * Stream the dump and fold every row that parses.
     *
     * The file is read line by line; only one parsed row and a bounded write buffer are
     * ever alive. Progress is reported after each full batch.
     *
     * A `.gz` dump is detected by its magic bytes, so a user does not have to gunzip first.
     *
     * @return the number of rows read and the number of rows folded
     */
    suspend fun run(db: AppDb, input: InputStream, onProgress: (rows: Int, folded: Int) -> Unit = { _, _ -> }): Pair<Int, Int> {
        val emitters = db.emitters()

        val bis = BufferedInputStream(input)
        // This peeks at the two gzip magic bytes, and reset rewinds so that either stream starts
        // at the first byte. Empty or one-byte input reads -1 and is treated as plain text.
        bis.mark(2)
        val gz = bis.read() == 0x1F && bis.read() == 0x8B
        bis.reset()
        val stream: InputStream = if (gz) GZIPInputStream(bis, 64 * 1024) else bis

        var rows = 0
        var folded = 0
        val buf = ArrayList<EmitterEntity>(2000)

        // useLines closes the reader, and with it the underlying stream, when done.
        InputStreamReader(stream, Charsets.UTF_8).useLines { lines ->
            for (line in lines) {
                // rows counts every line, including lines that fail to parse; folded counts only
                // parsed rows.
                rows++
                val cs = OpenCellIdCsv.parse(line) ?: continue
                buf.add(EmitterEntity.of(cs))
                folded++

                if (buf.size >= 2000) {
                    flush(emitters, buf)
                    // The buffer is cleared only after flush returns, because the list itself may
                    // be what gets written.
                    buf.clear()
                    onProgress(rows, folded)
                }
            }
        }
        // The last partial batch is written without a progress call.
        if (buf.isNotEmpty()) flush(emitters, buf)

        return Pair(rows, folded)
    }
}
