package ua.zalneria.nav.engine

/**
 * Записує один рядок у відкритий файл запису [NavHub.recorder]; помилки запису ігноруються.
 */
internal class RecordLineTask(private val line: String) {
    fun run() {
        val rec = NavHub.recorder ?: return
        // A failed write is dropped silently and is never rethrown.
        runCatching { rec.write(line); rec.write('\n'.code) }
    }
}
