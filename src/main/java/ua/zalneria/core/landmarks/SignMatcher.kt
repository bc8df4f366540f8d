package ua.zalneria.core.landmarks

import ua.zalneria.core.fusion.NavState
import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.geo.LocalFrame
import ua.zalneria.core.model.LandmarkFix
import ua.zalneria.core.route.RoadGraph
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max

/**
 * Привязка по надписи (OCR): слова текста сравниваются со словами названий улиц
 * в окне вокруг текущей позиции; при совпадении — замер в ближайшей точке улицы.
 * След разбора — в поле debug.
 */
class SignMatcher(private val g: RoadGraph) {

    var debug: String = ""
        private set

    /** Предельный радиус неопределённости (2.45·sigma), при котором ещё делается привязка. */
    var maxRadiusM = 200.0

    fun onText(st: NavState, ts: Long, text: String): LandmarkFix? {
        val pos = st.pos ?: return null
        // A non-finite sigma would make the search radius non-finite, so no match is tried. Like a
        // missing position, this leaves the previous debug text in place.
        if (!st.sigmaM.isFinite()) return null
        val tokens = words(text)
        if (tokens.isEmpty()) { debug = "надпись без слов"; return null }

        // радиус поиска: 2.5·sigma + 150 м, не более 800 м
        val radius = minOf(st.sigmaM * 2.5 + 150.0, 800.0)
        val proj = HashMap<String, Pair<LatLon, Double>>()
        val wordsOf = HashMap<String, List<String>>()
        // проекция геометрии улиц в локальный ENU-фрейм и расстояние до ближайшей
        // точки каждого сегмента
        val frame = LocalFrame(pos)
        for (eid in g.edgesNear(pos, radius)) {
            val name = g.wayName(g.edgeWay(eid))
            if (name.isEmpty()) continue
            val pts = g.edgePoints(eid)
            for (i in 0 until pts.size - 1) {
                val a = frame.toEnu(pts[i])
                val b = frame.toEnu(pts[i + 1])
                val dx = b[0] - a[0]
                val dz = b[1] - a[1]
                val len2 = dx * dx + dz * dz
                // Foot of the perpendicular from the origin (the current position) onto the
                // segment, clamped to its ends. For example, a=(-10,5) and b=(10,5) give t=0.5,
                // foot (0,5), distance 5 m. A near-zero-length segment uses a.
                val t = if (len2 < 1e-6) 0.0 else (-(a[0] * dx + a[1] * dz) / len2).coerceIn(0.0, 1.0)
                val fx = a[0] + t * dx
                val fz = a[1] + t * dz
                val ad = Math.hypot(fx, fz)
                val prev = proj[name]
                // A street spread over several edges keeps the single nearest point over all of
                // them.
                if (prev == null || ad < prev.second) {
                    proj[name] = Pair(frame.fromEnu(fx, fz), ad)
                }
            }
            if (wordsOf[name] == null) wordsOf[name] = words(name)
        }
        // все совпавшие улицы; привязка только при единственном совпадении
        val matched = proj.keys.filter { name ->
            wordsOf[name]!!.any { w -> tokens.any { t -> close(t, w) } }
        }
        // след разбора для экрана отладки
        debug = "надпись «${text.replace('\n', ' ').take(40)}»: " +
            "слова ${tokens.take(5)}, улиц в окне ${proj.size}, совпало ${matched.size}" +
            (matched.firstOrNull()?.let { " ($it)" } ?: "")
        // привязка только к улице не ближе 30 м
        val confidentUnique = matched.singleOrNull()?.let { proj[it]!!.takeIf { p -> !(p.second < 30.0) } }
        if (confidentUnique != null) {
            // при слишком широкой области неопределённости привязку не делаем
            if (st.sigmaM * 2.45 > maxRadiusM) {
                debug += " (область велика — без привязки)"
                return null
            }
            // sigma замера: 30 % расстояния, не меньше 40 м
            val d = confidentUnique.second
            // For example, d=200 m gives 60 m, and d=100 m gives 30 m, raised to 40.
            return LandmarkFix(ts, confidentUnique.first, max(40.0, d * 0.3), "sign")
        }
        return null
    }

    companion object {
        private val STOP = setOf(
            "вул", "вулиця", "улица", "ул", "просп", "проспект", "пров", "провулок",
            "переулок", "пер", "пл", "площа", "площадь", "бульв", "бульвар", "б-р",
            "шосе", "шоссе", "наб", "набережна", "набережная", "узвіз", "спуск", "тупик",
            "проїзд", "проезд", "майдан", "алея", "аллея", "дорога", "траса", "трасса",
            "street", "str",
        )

        /** Совпадение слов с точностью до одной правки (для слов от 6 букв). */
        fun close(a: String, b: String): Boolean {
            if (a == b) return true
            // Shorter words, or words differing in length by more than one, match only exactly.
            if (minOf(a.length, b.length) >= 6 && abs(a.length - b.length) <= 1) {
                var i = 0
                var j = 0
                var edits = 0
                while (i < a.length && j < b.length) {
                    if (a[i] != b[j]) {
                        if (++edits > 1) return false
                        if (a.length > b.length) {
                            // лишняя буква в a
                            i++
                            continue
                        }
                        // равные длины — замена; a короче — лишняя буква в b
                        if (a.length >= b.length) i++
                    } else {
                        i++
                    }
                    j++
                }
                // Letters left over after the loop count as edits. For example, "абвгде" against
                // "абвгдеж" ends with one letter left in b and no edits, which is a match.
                if (b.length - j + (a.length - i + edits) <= 1) return true
            }
            return false
        }

        /**
         * Only runs of at least 4 letters, apostrophes or hyphens survive, with leading and
         * trailing hyphens and apostrophes trimmed.
         */
        fun words(text: String): List<String> =
            text.lowercase(Locale.ROOT)
                .replace('ё', 'е').replace('’', '\'').replace('ʼ', '\'')
                .split(Regex("[^\\p{L}'-]+"))
                .map { it.trim('-', '\'') }
                .filter { it.length >= 4 && it !in STOP }
                .map { w ->
                    w.map {
                        // лат-кириллические гомоглифы OCR (a,o,e,p,c,x,i,y и др.) -> кириллица
                        when (it) {
                            'a' -> 'а'; 'e' -> 'е'; 'o' -> 'о'; 'p' -> 'р'; 'c' -> 'с'; 'x' -> 'х'
                            'y' -> 'у'; 'i' -> 'і'; 'k' -> 'к'; 't' -> 'т'; 'm' -> 'м'; 'h' -> 'н'
                            'b' -> 'в'
                            else -> it
                        }
                    }.joinToString("")
                }
                .filter { it !in STOP }
    }
}
