package ua.zalneria.core.bridges

import ua.zalneria.core.geo.Geo
import ua.zalneria.core.geo.LatLon

object KyivBridges {

    /** Чи це дайджест стану мостів (за заголовком). */
    fun isDigest(text: String): Boolean = text.lowercase().contains(TITLE)

    /**
     * Розбирає дайджест стану мостів; null, якщо текст не дайджест.
     * Перша секція — загальний перелік, решта — по секції на міст.
     */
    fun parseDigest(text: String): List<State>? {
        if (!isDigest(text)) return null
        val lines = text.split("")
        val out = mutableMapOf<String, State>()

        // «повністю закрит» у переліку без назви мосту стосується
        // останнього названого.
        var lastHit = emptyList<Bridge>()
        for (word in lines[0].split(*charArrayOf())) {
            val nw = norm(word)
            val hit = ALL.filter { nw.contains(it.key) }
            if (hit.isNotEmpty()) lastHit = hit
            if (nw.contains("повністю закрит")) {
                for (b in (if (hit.isEmpty()) lastHit else hit)) {
                    out[b.id] = State(b, closedToRight = true, closedToLeft = true, text = word.trim(), recognized = true)
                }
            }
        }

        lines.drop(1).forEach { rawLine ->
            val line = rawLine.substringBefore("").trim()
            val nl = norm(line)
            // Міст шукаємо лише в заголовку секції.
            val head = Regex("").split(nl, 2)[0]
            val b = ALL.filter { head.contains(it.key) }
            if (b.isEmpty()) return@forEach
            if (pedestrianOnly(nl)) {
                for (br in b) out.getOrPut(br.id) {
                    State(br, text = line.replace(Regex(""), "\n"))
                }
                return@forEach
            }
            var toLeft = false; var toRight = false
            if (nl.contains("повністю закрит") || (nl.contains("") && nl.contains(""))) {
                toLeft = true; toRight = true
            }
            for (dm in DIR_CLOSED.findAll(nl)) {
                if (dirFrom(dm.groupValues[1]) == Dir.TO_LEFT) toLeft = true else toRight = true
            }
            for (tm in TOWARDS_CLOSED.findAll(nl)) {
                if (dirTowards(tm.groupValues[1]) == Dir.TO_LEFT) toLeft = true else toRight = true
            }
            val am = ALERT.find(nl)
            val revWindows = if (nl.contains(""))
                SLOT.findAll(nl).map { m ->
                    val g = m.groupValues
                    Slot(g[1].toInt() * 60 + g[2].toInt(), g[3].toInt() * 60 + g[4].toInt(), dirFrom(g[5]))
                }.toList()
            else emptyList()
            // Дозволений лише один напрям — закритий протилежний.
            for (om in ONLY_DIR.findAll(nl)) {
                if (dirFrom(om.groupValues[1]) == Dir.TO_LEFT) toRight = true else toLeft = true
            }
            val truckBan = TRUCK_BAN.containsMatchIn(nl)
            val wmFound = MAX_WEIGHT.find(nl)
            val weightT = wmFound?.groupValues?.get(1)?.replace(',', '.')?.toDoubleOrNull()
            // Розпізнано, якщо є хоч одне обмеження або явна позначка відкритого руху.
            val known =
                toLeft || toRight || am != null || revWindows.isNotEmpty() ||
                        truckBan || weightT != null || OPEN_MARKS.any { it in nl }

            val alertDir = if (am != null) dirFrom(am.groupValues[1]) else null
            val alertMin = if (am != null) am.groupValues[2].toInt() else 0
            val cleanNote = line.replace(Regex(""), "\n")
            b.forEach { bridge ->
                out[bridge.id] = State(bridge, toRight, toLeft, revWindows,
                    alertDir, alertMin, cleanNote, known,
                    trucksBanned = truckBan, maxWeightT = weightT)
            }
        }
        return out.values.toList()
    }

    /**
     * Розбирає окреме повідомлення про зміни на мостах; для дайджесту
     * повертає порожній список. Рядок без назви мосту стосується мостів,
     * названих не більше ніж два рядки тому.
     */
    fun parseUpdate(text: String): List<Change> {
        if (isDigest(text)) return emptyList()
        val out = mutableMapOf<String, Change>()
        var active = emptyList<Bridge>()
        var dist = 99
        text.split(*charArrayOf()).forEach lines@{ line ->
            val l = norm(line)
            if (l.isBlank()) return@lines
            val thisMentions = if (BRIDGE_WORD.containsMatchIn(l)) ALL.filter { l.contains(it.key) } else emptyList()
            val mentioned = if (thisMentions.isNotEmpty()) {
                active = thisMentions; dist = 0; thisMentions
            } else {
                dist += 1
                if (dist <= 2) active else emptyList()
            }
            if (mentioned.isEmpty()) return@lines
            if (!publicOnly(l) && !pedestrianOnly(l)) {
                // Обмеження для вантажівок не змінює закритість напрямків.
                if (l.contains("") &&
                    listOf("", "", "").none { it in l } &&
                    (TRUCK_BAN.containsMatchIn(l) || l.contains("") || l.contains(""))) {
                    mentioned.forEach { br ->
                        val ch = out[br.id]
                        out[br.id] = Change(br, ch?.closedToRight, ch?.closedToLeft,
                            ch?.maxWeightT, listOfNotNull(ch?.text, line.trim()).joinToString(". "),
                            trucksBanned = true)
                    }
                    return@lines
                }
                var tl: Boolean? = null; var tr: Boolean? = null
                for (dm in DIR_CLOSED.findAll(l)) {
                    if (dirFrom(dm.groupValues[1]) == Dir.TO_LEFT) tl = true else tr = true
                }
                for (tw in TOWARDS_CLOSED.findAll(l)) {
                    if (dirTowards(tw.groupValues[1]) == Dir.TO_LEFT) tl = true else tr = true
                }
                for (f in ONLY_DIR.findAll(l)) {
                    if (dirFrom(f.groupValues[1]) == Dir.TO_LEFT) { tr = true; tl = false }
                    else { tl = true; tr = false }
                }
                // Без напрямку — закриття чи відновлення всього мосту.
                if (tl == null && tr == null) {
                    if (l.contains("повністю закрит") ||
                        (l.contains("") && FULL_CLOSE.containsMatchIn(l) && !l.contains(""))) { tl = true; tr = true }
                    else if (REOPEN.containsMatchIn(l) && !l.contains("")) { tl = false; tr = false }
                }
                val wmFound = MAX_WEIGHT.find(l)
                val weightT = wmFound?.groupValues?.get(1)?.replace(',', '.')?.toDoubleOrNull()
                if (tl == null && tr == null && weightT == null && !TRAFFIC.containsMatchIn(l)) return@lines
                mentioned.forEach { br ->
                    val ch = out[br.id]
                    out[br.id] = Change(br, tr ?: ch?.closedToRight, tl ?: ch?.closedToLeft,
                        weightT ?: ch?.maxWeightT, listOfNotNull(ch?.text, line.trim()).joinToString(". "),
                        ch?.trucksBanned)
                }
                return@lines
            }
            if (TRAFFIC.containsMatchIn(l))
                mentioned.forEach { br ->
                    val ch = out[br.id]
                    out[br.id] = Change(br, ch?.closedToRight, ch?.closedToLeft, ch?.maxWeightT,
                        listOfNotNull(ch?.text, line.trim()).joinToString(". "))
                }
        }
        val cleaned = text.replace(Regex(""), " ").replace(Regex(""), "\n\n").trim()
        val note = if (cleaned.length > 500) cleaned.take(500) + "" else cleaned
        return out.values.map { it.copy(text = note) }
    }

    /** Рядок містить слово з першого переліку і жодного з другого. */
    private fun publicOnly(l: String): Boolean {
        val triggers = listOf("", "", "", "", "")
        return triggers.any { it in l } &&
                listOf("", "", "", "").none { it in l }
    }

    internal fun pedestrianOnly(l: String): Boolean {
        if (!l.contains("") && !l.contains("")) return false
        val exclusions = listOf("", "", "", "", "", "")
        return exclusions.none { it in l }
    }

    /** Пари «міст — напрям», закриті у хвилину доби [nowMin]. */
    fun blockedNow(states: List<State>, nowMin: Int, sinceAlertMin: Int?): List<Pair<Bridge, Dir>> =
        states.flatMap { st ->
            Dir.entries.filter { st.closed(it, nowMin, sinceAlertMin) }
                .map { st.bridge to it }
        }

    /** Перший заблокований міст і напрям, яким маршрут проходить повз нього. */
    fun routeUsesBlocked(points: List<LatLon>,
                         blocked: List<Pair<Bridge, Dir>>,
                         radius: Double = 300.0): Pair<Bridge, Dir>? {
        if (blocked.isEmpty() || points.size < 2) return null
        for ((bridge, dir) in blocked) {
            var i = 0
            while (i < points.size) {
                if (near(points, i, bridge.center, radius)) {
                    // Напрям визначають точки до й після ділянки біля мосту:
                    // зростання довготи — рух до лівого берега.
                    var j = i + 1
                    while (j < points.size && near(points, j, bridge.center, radius)) j++
                    val side = points[(i - 1).coerceAtLeast(0)]
                    val motion = if (points[j.coerceAtMost(points.size - 1)].lon > side.lon)
                        Dir.TO_LEFT else Dir.TO_RIGHT
                    if (motion == dir) return bridge to dir
                    i = j
                } else i++
            }
        }
        return null
    }

    private fun near(points: List<LatLon>, i: Int, c: LatLon, radius: Double): Boolean {
        if (Geo.distance(points[i], c) <= radius) return true
        if (i + 1 >= points.size) return false
        // Перевіряємо проміжні точки відрізка до наступної точки маршруту.
        val a = points[i]; val b = points[i + 1]
        val seg = Geo.distance(a, b)
        if (seg < 1.0 || seg > 5000.0) return false
        val steps = (seg / (radius / 2)).toInt()
        return (1 until steps).any {
            val t = it.toDouble() / steps
            Geo.distance(LatLon(a.lat + (b.lat - a.lat) * t,
                a.lon + (b.lon - a.lon) * t), c) <= radius
        }
    }

    private fun norm(s: String): String =
        s.lowercase().replace('\u00a0', ' ').replace(Regex(""), " ").replace('\u2019', '\'')

    /** Накладає зміни (з часом отримання) на стани мостів. */
    fun applyUpdates(states: List<State>, updates: List<Pair<Long?, Change>>): List<State> {
        val map = states.associateBy { it.bridge.id }.toMutableMap()
        updates.forEach { (atMs, u) ->
            val base = map[u.bridge.id] ?: State(u.bridge)
            // Зміна без жодного поля стану лише додає примітку.
            if (u.closedToRight == null && u.closedToLeft == null && u.maxWeightT == null &&
                u.trucksBanned == null) {
                map[u.bridge.id] = base.copy(sinceMs = atMs ?: base.sinceMs, note = u.text)
                return@forEach
            }
            map[u.bridge.id] = base.copy(
                closedToRight = u.closedToRight ?: base.closedToRight,
                closedToLeft = u.closedToLeft ?: base.closedToLeft,
                reversible = if (u.closedToRight == false && u.closedToLeft == false)
                    emptyList() else base.reversible,
                text = u.text,
                recognized = true,
                trucksBanned = u.trucksBanned ?: base.trucksBanned,
                maxWeightT = u.maxWeightT ?: base.maxWeightT,
                sinceMs = atMs ?: base.sinceMs,
                note = u.text
            )
        }
        return map.values.toList()
    }

    private fun dirFrom(s: String): Dir =
        if (s == "") Dir.TO_LEFT else Dir.TO_RIGHT

    val BRIDGE_WORD = Regex("(?<![а-яіїєґ])(?:міст(?![а-яіїєґ'’])|" +
        "мост[а-яіїєґ]*|переход[а-яіїєґ]*)", RegexOption.IGNORE_CASE)

    private fun dirTowards(s: String): Dir =
        if (s == "") Dir.TO_LEFT else Dir.TO_RIGHT

    val ALL = listOf(
        Bridge("", "Північний міст", LatLon(50.49426, 30.55206), ""),
        Bridge("podilskyi", "Подільський мостовий перехід", LatLon(50.47203, 30.55141), ""),
        Bridge("metro", "Міст Метро", LatLon(50.4426, 30.5645), ""),
        Bridge("patona", "Міст ім. Патона", LatLon(50.42724, 30.58208), ""),
        Bridge("", "Дарницький міст", LatLon(50.41605, 30.5864), ""),
        Bridge("", "Південний міст", LatLon(50.3953, 30.583), "")
    )

    private val MAX_WEIGHT = Regex("")

    private const val TITLE = "як працюють мости києва"

    private val DIR_CLOSED = Regex("(?:рух|проїзд) (?:із|з) (правого|лівого) на (?:лівий|правий) берег[^.;]*?закрит")

    private val ALERT = Regex("(?:із|з) (правого|лівого) на (?:лівий|правий) берег[^.;]*?обмежу[^.;]*?на (\\d+) ?хв[^.;]*?тривог")

    private val SLOT = Regex("")

    private val TRUCK_BAN = Regex("(?:вантажн|транзитн)[а-яіїє]* (?:вантажн[а-яіїє]* )?транспорт[а-яіїє]*[^.;]*?заборонен|заборонен[а-яіїє]*[^.;]*?вантажн[а-яіїє]* транспорт")

    private val ONLY_DIR = Regex("дозволен[а-яіїє]* (?:лише|тільки) (?:із|з) (правого|лівого) на (?:лівий|правий)")

    private val OPEN_MARKS = listOf("без обмежень", "штатному режимі", "рух відновлен", "дозволений рух", "рух ним відновлен")

    private val TOWARDS_CLOSED = Regex("(?:рух|проїзд)[^.;]*?у (?:бік|напрямку) (лівого|правого) берега[^.;]*?(?:закрит|перекрит)")

    private val FULL_CLOSE = Regex("(?:рух|проїзд)[^.;]*?(?:повністю )?(?:перекрит|закрит)")

    private val TRAFFIC = Regex("рух|проїзд|відновл|закрит|перекрит|обмеж|курсува")

    private val REOPEN = Regex("(?:рух|проїзд)[^.;]*?(?:відновлен|відкрит)|(?:відкрит|відновлен)[^.;]*?(?:рух|проїзд)")

    class Bridge(val id: String, val nameUk: String, val center: LatLon, internal val key: String)

    data class Change(val bridge: Bridge,
                      val closedToRight: Boolean?,
                      val closedToLeft: Boolean?,
                      val maxWeightT: Double?,
                      val text: String,
                      val trucksBanned: Boolean? = null)

    data class Slot(val fromMin: Int, val toMin: Int, val open: Dir) {
        fun contains(mins: Int): Boolean =
            if (fromMin <= toMin) mins in fromMin until toMin
            else mins >= fromMin || mins < toMin
    }

    enum class Dir { TO_RIGHT, TO_LEFT }

    data class State(val bridge: Bridge,
                     val closedToRight: Boolean = false,
                     val closedToLeft: Boolean = false,
                     val reversible: List<Slot> = emptyList(),
                     val alertDir: Dir? = null,
                     val alertMinutes: Int = 0,
                     val text: String = "",
                     val recognized: Boolean = false,
                     val trucksBanned: Boolean = false,
                     val maxWeightT: Double? = null,
                     val sinceMs: Long? = null,
                     val note: String? = null) {
        /** Чи закритий [dir] у хвилину доби [nowMin]; [sinceAlertMin] — хвилин від тривоги. */
        fun closed(dir: Dir, nowMin: Int, sinceAlertMin: Int?): Boolean {
            if (if (dir == Dir.TO_RIGHT) closedToRight else closedToLeft) return true
            val slot = reversible.firstOrNull { it.contains(nowMin) }
            if (slot != null && slot.open != dir) return true
            if (alertDir == dir && sinceAlertMin != null && sinceAlertMin in 0 until alertMinutes) return true
            return false
        }
    }
}
