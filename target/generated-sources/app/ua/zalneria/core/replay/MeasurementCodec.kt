package ua.zalneria.core.replay

import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.model.AlongTrackFix
import ua.zalneria.core.model.CarSpeed
import ua.zalneria.core.model.CurveSpeed
import ua.zalneria.core.model.GnssFix
import ua.zalneria.core.model.GnssSignal
import ua.zalneria.core.model.HandlingEvent
import ua.zalneria.core.model.LandmarkFix
import ua.zalneria.core.model.LightLevel
import ua.zalneria.core.model.MagHeading
import ua.zalneria.core.model.ManualFix
import ua.zalneria.core.model.Measurement
import ua.zalneria.core.model.NoiseLevel
import ua.zalneria.core.model.PeerFix
import ua.zalneria.core.model.RadioFix
import ua.zalneria.core.model.RadioKind
import ua.zalneria.core.model.RangeObs
import ua.zalneria.core.model.RoadConstraint
import ua.zalneria.core.model.SignText
import ua.zalneria.core.model.SkyHeading
import ua.zalneria.core.model.SkyObs
import ua.zalneria.core.model.SpeedObs
import ua.zalneria.core.model.Stationary
import ua.zalneria.core.model.StepEvent
import ua.zalneria.core.model.TransitionEvent
import ua.zalneria.core.model.TransitionKind
import ua.zalneria.core.model.VibrationLevel
import ua.zalneria.core.model.YawDelta

/**
 * Текстовий кодек для запису/відтворення потоку вимірювань — один рядок на
 * [Measurement], поля розділено `|`. Перше поле — код типу, друге — `t`,
 * далі поля вимірювання; порожнє поле означає null.
 *
 *  - YawDelta ([YawDelta]): `[t, dYawRad, dtS]`.
 *  - Stationary ([Stationary]): `[t, strict(1/0)]`; відсутнє поле читається як strict.
 *  - GnssFix ([GnssFix]): `[t, lat, lon, accuracyM, speedMps,
 *    speedAccMps, bearingRad, bearingAccRad, isMock(1/0), clockOffsetMs,
 *    gnssMinusMonoMs]`.
 *  - GnssSignal ([GnssSignal]): `[t, satsVisible, satsUsed, cn0Top4,
 *    cn0Std, agcDb]`.
 *  - RadioFix ([RadioFix]): `[t, lat, lon, sigmaM, source(.name),
 *    emittersUsed, provenance(через кому, необов'язково)]`.
 *  - RoadConstraint ([RoadConstraint]): `[t, lat, lon, bearingRad,
 *    crossSigmaM, headingSigmaRad]`.
 *  - RangeObs ([RangeObs]): `[t, anchorLat, anchorLon, rangeM, sigmaM]`.
 *  - CurveSpeed ([CurveSpeed]): `[t, speedMps, sigmaMps]`.
 *  - PeerFix ([PeerFix]): `[t, lat, lon, sigmaM]`.
 *  - AlongTrackFix ([AlongTrackFix]): `[t, lat, lon, bearingRad, offsetM,
 *    sigmaM]`.
 *  - SkyHeading ([SkyHeading]): `[t, yawRad, sigmaRad, body]`.
 *  - LightLevel ([LightLevel]): `[t, lux]`.
 *  - NoiseLevel ([NoiseLevel]): `[t, db]`.
 *  - VibrationLevel ([VibrationLevel]): `[t, rms]`.
 *  - TransitionEvent ([TransitionEvent]): `[t, kind(.name), detectedT,
 *    confidence]`.
 *  - SkyObs ([SkyObs]): `[t, utcMs, relAzRad, elevRad]`.
 *  - SignText ([SignText]): `[t, text]` — `|` у тексті замінюється на '/',
 *    послідовності пробільних символів — на один пробіл.
 */
object MeasurementCodec {

    private const val FIELD_SEP = '|'

    /**
     * Writes null as an empty field. The decode helpers read that back as null. For example,
     * joinFields("S", 5, 7, 6, null, null, null) gives "S|5|7|6|||".
     */
    private fun Any?.toCharSequence(): CharSequence = this?.toString().orEmpty()

    /**
     * A missing index or an empty field gives null. Non-numeric text throws NumberFormatException,
     * which decode turns into null. "NaN" and "Infinity" written by toString parse back.
     */
    private fun List<String>.decodeDouble(i: Int): Double? = getOrNull(i)?.takeIf { it.isNotEmpty() }
        ?.toDouble()

    /**
     * Same rules as decodeDouble. A value outside the Int range throws and the line is dropped.
     */
    private fun List<String>.decodeInt(i: Int): Int? = getOrNull(i)?.takeIf { it.isNotEmpty() }
        ?.toInt()

    private fun List<String>.decodeLong(i: Int): Long? = getOrNull(i)?.takeIf { it.isNotEmpty() }
        ?.toLong()

    /**
     * Values are written unescaped. A string field other than SignText text (landmark kind, sky
     * body, provenance items) must not contain '|', or every later field shifts by one.
     */
    private fun joinFields(vararg fields: Any?): String =
        fields.joinToString(separator = FIELD_SEP.toString(), transform = {
            it.toCharSequence()
        })

    /**
     * Returns null for any line it cannot read, so a replay loop can skip bad lines instead of
     * stopping.
     */
    fun decode(line: String): Measurement? {
        // Kotlin's split keeps trailing empty strings, so trailing null fields still count as
        // positions. trim also drops trailing spaces from a final SignText field.
        val parts = line.trim().split(FIELD_SEP)
        // An empty line splits into one part. Without this check, parts[1] would throw before the
        // try.
        if (parts.size < 2) {
            return null
        }
        // A bad t makes the line unreadable for every type code. It is checked before the try so
        // it never reaches the catch.
        val t = parts[1].toLongOrNull() ?: return null
        // Shared failure path for all type codes. One bad required field rejects only this line.
        return try {
            // Codes are compared as whole fields, so "VC" and "V" never clash. A code not listed
            // here yields null.
            when (parts[0]) {
                "G" -> GnssFix(
                    t = t, pos = LatLon(parts.decodeDouble(2)!!, parts.decodeDouble(3)!!),
                    accuracyM = parts.decodeDouble(4)!!, speedMps = parts.decodeDouble(5),
                    speedAccMps = parts.decodeDouble(6), bearingRad = parts.decodeDouble(7),
                    bearingAccRad = parts.decodeDouble(8),
                    isMock = parts.decodeInt(9) == 1,
                    clockOffsetMs = parts.decodeLong(10), gnssMinusMonoMs = parts.decodeLong(11))
                "S" -> GnssSignal(t = t, satsVisible = parts.decodeInt(2)!!,
                    satsUsed = parts.decodeInt(3)!!, cn0Top4 = parts.decodeDouble(4),
                    cn0Std = parts.decodeDouble(5), agcDb = parts.decodeDouble(6))
                "R" -> RadioFix(t, LatLon(parts.decodeDouble(2)!!, parts.decodeDouble(3)!!),
                    parts.decodeDouble(4)!!, RadioKind.valueOf(parts[5]),
                    parts.decodeInt(6)!!,
                    parts.getOrNull(7)?.takeIf { it.isNotEmpty() }?.split(',')?.toSet())
                "M" -> ManualFix(t, LatLon(parts.decodeDouble(2)!!, parts.decodeDouble(3)!!),
                    parts.decodeDouble(4)!!)
                "Y" -> YawDelta(t, parts.decodeDouble(2)!!, parts.decodeDouble(3)!!)
                "H" -> MagHeading(t, parts.decodeDouble(2)!!, parts.decodeDouble(3)!!)
                "P" -> StepEvent(t)
                "Z" -> Stationary(t,
                    strict = parts.decodeInt(2) != 0)
                "X" -> HandlingEvent(t)
                "V" -> SpeedObs(t, parts.decodeDouble(2)!!, parts.decodeDouble(3)!!)
                "VC" -> CarSpeed(t, parts.decodeDouble(2)!!)
                "C" -> RoadConstraint(t, LatLon(parts.decodeDouble(2)!!, parts.decodeDouble(3)!!),
                    parts.decodeDouble(4)!!, parts.decodeDouble(5)!!, parts.decodeDouble(6)!!)
                "L" -> LandmarkFix(t, LatLon(parts.decodeDouble(2)!!, parts.decodeDouble(3)!!),
                    parts.decodeDouble(4)!!, parts[5])
                "D" -> RangeObs(t, LatLon(parts.decodeDouble(2)!!, parts.decodeDouble(3)!!),
                    parts.decodeDouble(4)!!, parts.decodeDouble(5)!!)
                "K" -> CurveSpeed(t, parts.decodeDouble(2)!!, parts.decodeDouble(3)!!)
                "F" -> PeerFix(t, LatLon(parts.decodeDouble(2)!!, parts.decodeDouble(3)!!),
                    parts.decodeDouble(4)!!)
                "A" -> AlongTrackFix(t, LatLon(parts.decodeDouble(2)!!, parts.decodeDouble(3)!!),
                    parts.decodeDouble(4)!!, parts.decodeDouble(5)!!, parts.decodeDouble(6)!!)
                "J" -> SkyHeading(t, parts.decodeDouble(2)!!, parts.decodeDouble(3)!!, parts[4])
                "B" -> LightLevel(t, parts.decodeDouble(2)!!)
                "N" -> NoiseLevel(t, parts.decodeDouble(2)!!)
                "Q" -> VibrationLevel(t, parts.decodeDouble(2)!!)
                "E" -> TransitionEvent(t, TransitionKind.valueOf(parts[2]),
                    parts.decodeLong(3)!!, parts.decodeDouble(4)!!)
                "U" -> SkyObs(t, parts.decodeLong(2)!!, parts.decodeDouble(3)!!,
                    parts.decodeDouble(4)!!)
                "O" -> SignText(t, text = parts.drop(2).joinToString(SEP))
                else -> null
            }
        } catch (_: RuntimeException) {
            // Невідомий kind (valueOf), відсутнє обов'язкове поле (!!) або хибне число —
            // рядок не розпізнано.
            null
        }
    }

    /**
     * Joins any fields that come after the SignText prefix back into one text, using the same
     * character as FIELD_SEP.
     */
    private const val SEP = "|"

    /**
     * The when has no else branch, so a new Measurement subtype will not compile until it gets a
     * code here. decode needs its own matching branch, and codes must stay unique across both.
     */
    fun encode(measurement: Measurement): String = when (measurement) {
        is GnssFix -> joinFields("G", measurement.t, measurement.pos.lat, measurement
            .pos.lon, measurement.accuracyM, measurement.speedMps, measurement.speedAccMps
            , measurement.bearingRad, measurement.bearingAccRad, if (measurement.isMock) 1 else 0
            , measurement.clockOffsetMs, measurement.gnssMinusMonoMs)
        is GnssSignal -> joinFields("S", measurement.t, measurement.satsVisible, measurement
            .satsUsed, measurement.cn0Top4, measurement.cn0Std, measurement.agcDb)
        is YawDelta -> joinFields("Y", measurement.t, measurement.dYawRad, measurement.dtS)
        is MagHeading -> joinFields("H", measurement.t, measurement.yawRad, measurement.fieldQuality)
        is StepEvent -> joinFields("P", measurement.t)
        is Stationary -> joinFields("Z", measurement.t, if (measurement.strict) 1 else 0)
        is HandlingEvent -> joinFields("X", measurement.t)
        is SpeedObs -> joinFields("V", measurement.t, measurement.speedMps, measurement
            .sigmaMps)
        is CarSpeed -> joinFields("VC", measurement.t, measurement.speedMps)
        is RoadConstraint -> joinFields("C", measurement.t, measurement.point.lat, measurement
            .point.lon, measurement.bearingRad, measurement.crossSigmaM, measurement
            .headingSigmaRad)
        is RadioFix -> if (measurement.provenance == null) joinFields("R", measurement
            .t, measurement.pos.lat, measurement.pos.lon, measurement.sigmaM, measurement
            .source.name, measurement.emittersUsed) else {
            // Items are joined with ',', so an item containing ',' comes back split into two. An
            // empty set writes an empty field, which decode reads as null, not as an empty set. A
            // null provenance omits field 7 entirely. For example, setOf("a", "b") becomes "a,b".
            joinFields("R", measurement.t, measurement.pos.lat, measurement.pos.lon, measurement
                .sigmaM, measurement.source.name, measurement.emittersUsed
                , measurement.provenance.joinToString(","))
        }
        is ManualFix -> joinFields("M", measurement.t, measurement.pos.lat, measurement
            .pos.lon, measurement.sigmaM)
        is LandmarkFix -> joinFields("L", measurement.t, measurement.pos.lat, measurement
            .pos.lon, measurement.sigmaM, measurement.kind)
        is TransitionEvent -> joinFields("E", measurement.t, measurement.kind.name, measurement
            .detectedT, measurement.confidence)
        is SkyObs -> joinFields("U", measurement.t, measurement.utcMs, measurement.relAzRad, measurement
            .elevRad)
        is SkyHeading -> joinFields("J", measurement.t, measurement.yawRad, measurement
            .sigmaRad, measurement.body)
        is LightLevel -> joinFields("B", measurement.t, measurement.lux)
        is NoiseLevel -> joinFields("N", measurement.t, measurement.db)
        is VibrationLevel -> joinFields("Q", measurement.t, measurement.rms)
        is RangeObs -> joinFields("D", measurement.t, measurement.anchor.lat, measurement
            .anchor.lon, measurement.rangeM, measurement.sigmaM)
        is CurveSpeed -> joinFields("K", measurement.t, measurement.speedMps, measurement
            .sigmaMps)
        is PeerFix -> joinFields("F", measurement.t, measurement.pos.lat, measurement
            .pos.lon, measurement.sigmaM)
        is AlongTrackFix -> joinFields("A", measurement.t, measurement.point.lat, measurement
            .point.lon, measurement.bearingRad, measurement.offsetM, measurement.sigmaM)
        is SignText -> joinFields("O", measurement
            .t, measurement.text.replace(FIELD_SEP, '/')
            .replace(Regex("\\s+"), " ")
            )
    }
}
