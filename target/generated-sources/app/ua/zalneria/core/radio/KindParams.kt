package ua.zalneria.core.radio

import ua.zalneria.core.model.RadioKind

data class KindParams(
    val minSamples: Int,
    val maxSpreadM: Double,
    val minSigmaM: Double,
    val minRssi: Int,
) {
    companion object {
        /**
         * This `when` has no else, so a new RadioKind will not compile until it gets thresholds
         * here.
         */
        fun of(kind: RadioKind): KindParams = when (kind) {
            RadioKind.WIFI -> KindParams(3, 150.0, 25.0, -92)
            RadioKind.BLE -> KindParams(3, 60.0, 10.0, -100)
            RadioKind.CELL, RadioKind.NETWORK -> KindParams(5, 6_000.0, 300.0, -140)
        }
    }
}
