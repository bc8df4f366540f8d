package ua.zalneria.core.route

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Проверка файла данных после скачивания: длина и сигнатура в первых байтах.
 */
object DataFiles {
  /** null — похож на правду; иначе чем не похож. Читаются только первые 12 байт. */
  fun verify(f: File, name: String, expectedLength: Long): String? {
    // The length check is skipped when expectedLength is 0 or less.
    if (expectedLength > 0 && f.length() != expectedLength)
      return "размер ${f.length()} вместо $expectedLength"
    val head = ByteArray(12)
    // A single read can return fewer than 12 bytes. An empty file returns -1. Both cases are
    // reported as too short.
    val n = f.inputStream().use { it.read(head) }
    if (n < 12) return "файл слишком короткий"
    val le = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN)
    if (name.endsWith(".graph")) {
      // Both fields are little-endian Ints at offsets 0 and 4; only version 1 is accepted.
      if (le.getInt(0) != 1245792049) return "не граф навигатора"
      if (le.getInt(4) != 1)
        return "версия графа ${le.getInt(4)}, приложению нужна 1"
    } else if (name.endsWith(".elev")) {
      if (String(head, 0, 4, Charsets.US_ASCII) != "ELV1") return "не файл высот"
    } else if (name.endsWith(".pmtiles")) {
      if (String(head, 0, 7, Charsets.US_ASCII) != "PMTiles") return "не PMTiles"
    } else if (name.endsWith(".zip") && !(head[0].toInt() == 80 && head[1].toInt() == 75)) {
      // сигнатура zip: «PK»
      return "не zip"
    }
    // Any other name passes after the length check.
    return null
  }
}
