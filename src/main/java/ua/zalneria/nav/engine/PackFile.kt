package ua.zalneria.nav.engine

/** A file of a region pack with its sizes and sha256 checksums, plain and gzipped. */
data class PackFile(
    val file: String,
    val kind: String,
    val size: Long,
    val sha256: String,
    val gzSize: Long,
    val gzSha256: String,   // sha256 of the .gz artifact
) {
    /** Installed file name (the listed name minus the .gz suffix). */
    val installName: String get() = file.removeSuffix(".gz")
}
