package ua.zalneria.nav.ui

import android.content.Context
import d1.y3_2
import h0.a1
import ua.zalneria.core.search.SearchHit
import ua.zalneria.core.search.Translit
import ua.zalneria.nav.R

/**
 * One row of the search overlay list: category badge, title lines, context line,
 * a "navigate here" button and a divider below.
 */
class SearchOverlayHitItem(
    private val items: List<SearchHit>,
    private val choose: (SearchHit) -> Unit,
    private val onClose: () -> Unit,
    private val ctx: Context,
) : (j0.c_2, Int, h1.n_2, Int) -> Unit {
    override fun invoke(
        itemScope: j0.c_2,
        index: Int,
        composer: h1.n_2,
        changed: Int,
    ) {
        var dirty: Int
        // The bits of `changed` under mask 6 belong to itemScope and those under 0x30 to index.
        // When a group is zero, its bit comes from a check instead: 4 or 2 for itemScope, 32 or 16
        // for index.
        if ((changed and 6) == 0) {
            dirty =
                changed or (if ((composer as h1.j0_2).h(itemScope)) 4 else 2)
        } else {
            dirty = changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if ((composer as h1.j0_2).f(index)) 32 else 16)
        }
        // shouldRun is false only when the masked bits equal 146 exactly: bits 1, 4 and 7 set and
        // bit 0 clear. The checks above never set bit 7, so with changed = 0 the body always runs.
        val shouldRun = (dirty and 0x93) != 146
        val forceFlag = dirty and 1
        val impl = composer as h1.j0_2
        if (impl.T(forceFlag, shouldRun)) {
            val hit = items[index]
            impl.b0(-552928906)
            val fillWidth = h0.o1_2.a
            val cardColor = UiKt.getAj(composer, 0).card_0d7_KjU
            val shape = e2.a0_2.b
            val background = c0.p_2.c(fillWidth, cardColor, shape)
            val chooseChanged = impl.h(choose) or impl.j(hit)
            var onChoose: Any? = impl.Q()
            val emptySlot = h1.m_2.a
            // The click lambda is rebuilt and handed to l0 only when choose or hit changed, or
            // when the value read back equals emptySlot. Otherwise whatever impl.Q() returned is
            // used as is.
            if (chooseChanged || onChoose == emptySlot) {
                onChoose = { choose(hit) }
                impl.l0(onChoose)
            }
            val clickable = c0.p_2.f(background, false, null, onChoose as () -> Unit, 15)
            val vertical = 10f
            val padded = h0.c_2.v(clickable, 14f, vertical, 8f, vertical)
            val centerVertically = x1.b_2.n
            val rowPolicy = h0.j1_2.a(h0.i_2.a, centerVertically, composer, 48)
            val rowHash = impl.T.hashCode()
            val rowLocals = impl.m()
            val rowModifier = x1.a_2.c(composer, padded)
            val constructor = w2.g_2.b
            impl.e0()
            if (impl.S) {
                impl.l(constructor)
            } else {
                impl.o0()
            }
            val setMeasurePolicy = w2.g_2.f
            h1.t.D(setMeasurePolicy, composer, rowPolicy)
            val setLocals = w2.g_2.e
            h1.t.D(setLocals, composer, rowLocals)
            val setHash = w2.g_2.g
            h1.t.D(setHash, composer, rowHash)
            val applyHash = w2.g_2.h
            h1.t.z(composer, applyHash)
            val setModifier = w2.g_2.d
            h1.t.D(setModifier, composer, rowModifier)

            // Round category badge
            val base = x1.l_2.a
            val badge = c0.p_2.c(h0.o1_2.i(base, 34f), UiKt.getAj(composer, 0).accent_0d7_KjU, n0.e_2.a)
            val boxPolicy = h0.n_2.d(x1.b_2.h, false)
            val boxHash = impl.T.hashCode()
            val boxLocals = impl.m()
            val boxModifier = x1.a_2.c(composer, badge)
            impl.e0()
            if (impl.S) {
                impl.l(constructor)
            } else {
                impl.o0()
            }
            h1.t.D(setMeasurePolicy, composer, boxPolicy)
            h1.t.D(setLocals, composer, boxLocals)
            r5.a_2.o(boxHash, composer, setHash, composer, applyHash)
            h1.t.D(setModifier, composer, boxModifier)
            // Falls back to the cached "Filled.Place" vector, building it on first use
            val icon = PoiKind.icon(hit.category) ?: a.a_2.d_3 ?: run {
                val builder = j2.e_2("Filled.Place", 24.0f, 24.0f, 24.0f, 24.0f, 0L, 0, false, 96)
                val fill = e2.p0_2(e2.t.b)
                val path = j2.g_2(0)
                path.l(12.0f, 2.0f)
                path.e(8.13f, 2.0f, 5.0f, 5.13f, 5.0f, 9.0f)
                path.f(0.0f, 5.25f, 7.0f, 13.0f, 7.0f, 13.0f)
                path.n(7.0f, -7.75f, 7.0f, -13.0f)
                path.f(0.0f, -3.87f, -3.13f, -7.0f, -7.0f, -7.0f)
                path.d()
                path.l(12.0f, 11.5f)
                path.f(-1.38f, 0.0f, -2.5f, -1.12f, -2.5f, -2.5f)
                path.n(1.12f, -2.5f, 2.5f, -2.5f)
                path.n(2.5f, 1.12f, 2.5f, 2.5f)
                path.n(-1.12f, 2.5f, -2.5f, 2.5f)
                path.d()
                j2.e_2.a(builder, path.a, fill)
                val place = builder.b()
                a.a_2.d_3 = place
                place
            }
            val tint = e2.t.c
            d1.w0_2.b(icon, null, h0.o1_2.i(base, 20f), tint, composer, 3504)
            impl.q(true)

            // Text column
            if (!(1.0f > 0.0)) {
                i0.a_2.a("invalid weight; must be greater than zero")
            }
            val textColumn = h0.c_2.w(a1(1.0f, true), 12f, 0.0f, 0.0f, 0.0f, 14)
            val columnPolicy = h0.v_2.a(h0.i_2.c, x1.b_2.p, composer, 0)
            val columnHash = impl.T.hashCode()
            val columnLocals = impl.m()
            val columnModifier = x1.a_2.c(composer, textColumn)
            impl.e0()
            if (impl.S) {
                impl.l(constructor)
            } else {
                impl.o0()
            }
            h1.t.D(setMeasurePolicy, composer, columnPolicy)
            h1.t.D(setLocals, composer, columnLocals)
            r5.a_2.o(columnHash, composer, setHash, composer, applyHash)
            h1.t.D(setModifier, composer, columnModifier)
            y3_2.b(
                PoiKindKt.shownTitle(hit, false, composer, 0, 1), null, UiKt.getAj(composer, 0).label_0d7_KjU,
                f8.d_2.q(17), null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 24576, 0, 262122
            )
            val lang = Lang
            // The English line shows only under an effective "en" language and for named hits. A
            // blank nameEn falls back to a Latin transliteration of the title with house.
            // Otherwise the house is appended, e.g. "Main St" and house "5" give "Main St, 5".
            if (lang.effective(ctx) == "en" && !hit.unnamed) {
                impl.b0(211452875)
                val nameEn = hit.nameEn.takeUnless { it.isBlank() }
                    ?.let { en ->
                        if (hit.house.length > 0)
                            "$en, ${hit.house}" else en
                    } ?: Translit.toLatin(
                    HouseNoteKt.titleWithHouse(hit)
                )
                y3_2.b(
                    nameEn, null, UiKt.getAj(composer, 0).label2_0d7_KjU, f8.d_2.q(13), null, null, 0L, null, 0L, 2,
                    false, 1, 0, null, composer, 24576, 24960, 241642
                )
                impl.q(false)
            } else {
                impl.b0(211756551)
                impl.q(false)
            }
            // Unnamed hits get a line placing them by nearStreet, using the near_city string. A
            // blank street adds nothing.
            if (hit.unnamed && !hit.nearStreet.isBlank()) {
                impl.b0(212017788)
                y3_2.b(
                    f8.l_2.H(R.string.near_city, arrayOf<Any>(hit.nearStreet), composer), null,
                    UiKt.getAj(composer, 0).label2_0d7_KjU, f8.d_2.q(13), null, null, 0L, null, 0L, 2, false, 1, 0,
                    null, composer, 24576, 24960, 241642
                )
            } else {
                impl.b0(212151367)
            }
            impl.q(false)
            // A former name takes precedence. The bracketed alt label appears only when there is
            // no former name and the language is not "en".
            if (!hit.formerName.isBlank()) {
                impl.b0(212211352)
                y3_2.b(
                    f8.l_2.H(R.string.search_former, arrayOf<Any>(hit.formerName), composer), null,
                    UiKt.getAj(composer, 0).label2_0d7_KjU, f8.d_2.q(13), null, null, 0L, null, 0L, 2, false, 1, 0,
                    null, composer, 24576, 24960, 241642
                )
                impl.q(false)
            } else {
                if (lang.effective(ctx) != "en") {
                    impl.b0(-1517167547)
                    val alt = MapScreenKt.altLabel(hit.name, hit.altName)
                    // altLabel returning null means no alt line.
                    if (alt == null) {
                        impl.b0(212446300)
                    } else {
                        impl.b0(212446301)
                        y3_2.b(
                            "($alt)", null, UiKt.getAj(composer, 0).label2_0d7_KjU, f8.d_2.q(13), null, null, 0L,
                            null, 0L, 2, false, 1, 0, null, composer, 24576, 24960, 241642
                        )
                    }
                    impl.q(false)
                } else {
                    impl.b0(212548167)
                }
                impl.q(false)
            }
            val note = HouseNoteKt.houseNote(hit)
            if (note == null) {
                impl.b0(212591659)
            } else {
                impl.b0(212591660)
                val noteText = HouseNoteKt.houseNoteText(note, composer, HouseNote.`$stable`)
                // INTERP notes use the secondary label colour; every other kind is shown in
                // orange.
                val noteColor = if (note.kind == HouseNoteKind.INTERP) {
                    impl.b0(981895732)
                    UiKt.getAj(composer, 0).label2_0d7_KjU
                } else {
                    impl.b0(981896212)
                    UiKt.getAj(composer, 0).orange_0d7_KjU
                }
                impl.q(false)
                y3_2.b(
                    noteText, null, noteColor, f8.d_2.q(13), null, null, 0L, null, 0L, 0, false, 0, 0, null,
                    composer, 24576, 0, 262122
                )
            }
            impl.q(false)
            val where = PoiKindKt.shownContext(hit, composer, 0)
            // An empty nearCity yields null, which becomes "" below and is then dropped.
            val nearLine = hit.nearCity
                .takeIf { city -> city.length > 0 }
                ?.let { city ->
                    impl.b0(212911146)
                    val text = f8.l_2.H(
                        R.string.near_city,
                        arrayOf<Any>(PoiKindKt.nearCityShown(city, composer, 0)),
                        composer
                    )
                    impl.q(false)
                    text
                } ?: run {
                impl.b0(212911145)
                impl.q(false)
                null
            }
            // A missing distance contributes an empty part rather than a placeholder.
            val dist = hit.distanceM?.let { LabelsKt.fmtDist(it.toDouble()) }.orEmpty()
            // Empty parts are filtered out before joining, so separators never double or dangle.
            // For example, where "Cafe", no city and dist "350 m" give "Cafe · 350 m". All parts
            // empty gives "".
            val line = listOf(
                where,
                nearLine.orEmpty(),
                dist
            )
                .filter { it.length > 0 }
                .joinToString(" \u00b7 ")
            y3_2.b(
                line, null, UiKt.getAj(composer, 0).label2_0d7_KjU,
                f8.d_2.q(13), null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 24576, 0, 262122
            )
            NeedMapKt.NeedMapLine(
                hit.pos,
                composer,
                0
            )
            impl.q(true)
            val navHere = f8.l_2.I(composer, R.string.nav_here)
            val navChanged = impl.j(hit) or impl.h(onClose)
            var onNavHere: Any? = impl.Q()
            if (navChanged || onNavHere == emptySlot) {
                // The button only calls onClose; choosing the hit is left to the row click.
                onNavHere = { onClose() }
                impl.l0(onNavHere)
            }
            UiKt.AjButton_yZUFuyM(navHere, onNavHere as () -> Unit, null, false, false, null, false, composer, 3072, 116)
            impl.q(true)

            // Divider under the row
            val dividerBackground = c0.p_2.c(h0.o1_2.a, UiKt.getAj(composer, 0).card_0d7_KjU, shape)
            val dividerPolicy = h0.n_2.d(x1.b_2.d, false)
            val dividerHash = impl.T.hashCode()
            val dividerLocals = impl.m()
            val dividerModifier = x1.a_2.c(composer, dividerBackground)
            val dividerConstructor = w2.g_2.b
            impl.e0()
            if (impl.S) {
                impl.l(dividerConstructor)
            } else {
                impl.o0()
            }
            h1.t.D(w2.g_2.f, composer, dividerPolicy)
            h1.t.D(w2.g_2.e, composer, dividerLocals)
            h1.t.D(w2.g_2.g, composer, dividerHash)
            h1.t.z(composer, w2.g_2.h)
            h1.t.D(w2.g_2.d, composer, dividerModifier)
            UiKt.AjDivider(
                composer,
                0
            )
            impl.q(true)
            impl.q(false)
        } else {
            impl.W()
        }
    }
}
