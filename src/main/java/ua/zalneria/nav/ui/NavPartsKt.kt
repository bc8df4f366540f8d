/*
 * Composable pieces of the turn-by-turn maneuver card, plus the text helpers behind them.
 * ManeuverCard gets its wording from maneuverText, its distance string from fmtManeuverDist, and
 * arranges both through maneuverLines. When the junction hint is on, junctionTop can replace the
 * first line. Lane tiles appear only while a remembered LanesLatch reports true. Icons, lane
 * arrows and road signs are drawn on Canvas with coordinates given as fractions of the canvas
 * size, so they scale with whatever dp size they are given. For ARRIVE, the wording comes from the
 * current value of the shared Navigation.ui state rather than from the maneuver itself.
 */
package ua.zalneria.nav.ui

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ua.zalneria.core.route.CameraAlert
import ua.zalneria.core.route.Lane
import ua.zalneria.core.route.Maneuver
import ua.zalneria.core.route.ManeuverType
import ua.zalneria.core.route.Priority
import ua.zalneria.nav.R
import ua.zalneria.nav.engine.LanesLatch
import ua.zalneria.nav.engine.Navigation
import ua.zalneria.nav.engine.voiceRoadOf
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToLong
import kotlin.math.sin

/**
 * Keep, slight and straight maneuver types. Per arrowDeg, every one of them deviates at most 40
 * degrees from straight ahead.
 */
internal val LANE_ONLY_TYPES = setOf(
    ManeuverType.KEEP_LEFT, ManeuverType.KEEP_RIGHT,
    ManeuverType.SLIGHT_LEFT, ManeuverType.SLIGHT_RIGHT, ManeuverType.STRAIGHT,
)

/**
 * Near-black fill passed to AjFloat as the maneuver card's background.
 */
private val MANEUVER_BG = Color(0xFF0B0F14)

@Composable
fun LanesRow(lanes: List<Lane>) {
    if (lanes.isEmpty()) return
    val any = lanes.any { it.valid }
    Row(
        Modifier.padding(top = 10.dp)
            .background(AjDark.label.copy(alpha = 0.06f), RoundedCornerShape(14.dp))
            .padding(5.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        for (lane in lanes) {
            val on = lane.valid
            val fg = if (on) AjDark.chrome else AjDark.label.copy(alpha = if (any) 0.4f else 0.95f)
            Box(
                Modifier.size(40.dp, 46.dp)
                    .background(
                        if (on) AjDark.accent else AjDark.label.copy(alpha = if (any) 0.08f else 0.18f),
                        RoundedCornerShape(10.dp),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // Geometry uses the canvas width w and height h, so each shape scales with the
                // 30x36 dp box. The stroke width is 13% of the width.
                Canvas(Modifier.size(30.dp, 36.dp)) {
                    val w = size.width
                    val h = size.height
                    val base = w * 0.13f
                    // Turn arrows first, the plain "through" arrow drawn last.
                    val arrows = lane.arrows.ifEmpty { listOf("through") }
                        .sortedBy { if (it == "through" || it == "none" || it.isEmpty()) 1 else 0 }
                    // Every arrow of a lane is painted onto the same canvas. sortedBy is stable,
                    // so turn arrows keep their order and through/none/empty entries come last. An
                    // unknown string sorts as a turn but is drawn straight, because it falls into
                    // the else of the rotation switch.
                    for (s in arrows) {
                        // Per-lane arrow rotation, degrees CW from straight up (0 = forward).
                        val rot = when (s) {
                            "left" -> -90f
                            "slight_left" -> -40f
                            "sharp_left" -> -135f
                            "right" -> 90f
                            "slight_right" -> 40f
                            "sharp_right" -> 135f
                            "reverse" -> 180f
                            "merge_to_left" -> -30f
                            "merge_to_right" -> 30f
                            else -> 0f // through / none
                        }
                        // The rotation becomes a unit direction; screen y grows downward, hence dy
                        // = -cos. Example: 90° gives (1, 0), pointing right; 0° gives (0, -1),
                        // pointing up.
                        val rad = Math.toRadians(rot.toDouble())
                        val dx = sin(rad).toFloat()
                        val dy = -cos(rad).toFloat()
                        val cx = w / 2
                        val baseY = h * 0.98f
                        val merge = s == "merge_to_left" || s == "merge_to_right"
                        val tip: Offset
                        val path = Path()
                        // A merge shaft starts on one side and bends across to the other. For
                        // merge_to_left with w = 30, o = -6: the shaft runs up at x = 21 and the
                        // tip lands at x = 9.
                        if (merge) {
                            // Shaft shifted to one side, bending over to the other.
                            val o = (if (s == "merge_to_left") -1f else 1f) * w * 0.2f
                            tip = Offset(cx + o, h * 0.2f)
                            path.moveTo(cx - o, baseY)
                            path.lineTo(cx - o, h * 0.64f)
                            path.lineTo(cx + o, h * 0.4f)
                            path.lineTo(tip.x, tip.y)
                        } else if (rot == 0f) {
                            tip = Offset(cx, h * 0.22f)
                            path.moveTo(cx, baseY)
                            path.lineTo(tip.x, tip.y)
                        } else if (rot == 180f) {
                            // U-shaped hook coming back down on the left.
                            val top = h * 0.34f
                            val left = w * 0.2f
                            val x = cx + w * 0.12f
                            tip = Offset(left, h * 0.62f)
                            path.moveTo(x, baseY)
                            path.lineTo(x, top + left)
                            path.quadraticBezierTo(x, top, (x + left) / 2, top)
                            path.quadraticBezierTo(left, top, left, top + left)
                            path.lineTo(tip.x, tip.y)
                        } else {
                            // Straight shaft, then a curve bending into the turn direction.
                            val pivot = Offset(cx, h * 0.56f)
                            val r = h * 0.3f
                            val ox = dx * r
                            val oy = r * dy
                            tip = Offset(pivot.x + ox, pivot.y + oy)
                            path.moveTo(cx, baseY)
                            path.lineTo(pivot.x, h * 0.14f + pivot.y)
                            path.quadraticBezierTo(pivot.x, pivot.y, ox * 0.45f + pivot.x, oy * 0.45f + pivot.y)
                            path.lineTo(tip.x, tip.y)
                        }
                        drawPath(
                            path,
                            fg,
                            style = Stroke(width = base, cap = StrokeCap.Round, join = StrokeJoin.Round),
                        )
                        // Arrowhead triangle at the tip, pointing along the last segment.
                        val hx = if (rot != 180f && !merge) dx else 0f
                        val hy = if (rot == 180f) 1f else if (merge) -1f else dy
                        val hl = w * 0.24f
                        val head = Path()
                        // The apex lies hl ahead of the tip. The two base corners sit 0.85·hl to
                        // either side along the perpendicular (-hy, hx). Example, a straight arrow
                        // with (0, -1): apex (tip.x, tip.y - hl), corners (tip.x ± 0.85hl, tip.y).
                        head.moveTo(tip.x + hx * hl, tip.y + hy * hl)
                        head.lineTo(tip.x - hy * hl * 0.85f, tip.y + hx * hl * 0.85f)
                        head.lineTo(tip.x + hy * hl * 0.85f, tip.y - hx * hl * 0.85f)
                        head.close()
                        drawPath(head, fg)
                    }
                }
            }
        }
    }
}

@Composable
fun ManeuverCard(
    m: Maneuver,
    distM: Double,
    radiusM: Double,
    nextManeuver: Maneuver?,
    modifier: Modifier,
    priority: Pair<Priority, Double>? = null,
    upTo: Double = Double.POSITIVE_INFINITY,
    lanesOnly: Boolean = false,
    showJunction: Boolean = false,
    junction: IntRange? = null,
    speedMps: Double? = null,
) {
    val ctx = LocalContext.current
    val (title, sub) = maneuverText(ctx, m)
    val (distLine, subLine) = maneuverLines(
        title, sub, m.type, m.exitRef.isNotEmpty(), lanesOnly,
        fmtManeuverDist(ctx, distM, radiusM, upTo),
    )
    val top = if (showJunction && !lanesOnly) junctionTop(ctx, m, junction, distM, radiusM) else null
    val line1 = top ?: distLine
    // With a junction top line, DEPART gets no subtitle. Other types show the sub text with its "→
    // " prefix removed. If that is blank, the title is used for a roundabout or a numbered exit,
    // and nothing otherwise.
    val line2 = when {
        top != null && m.type == ManeuverType.DEPART -> ""
        top != null -> sub.removePrefix("→ ").trim().ifEmpty {
            if (m.type == ManeuverType.ROUNDABOUT || m.exitRef.isNotEmpty()) title else ""
        }
        else -> subLine
    }
    AjFloat(modifier.fillMaxWidth(), RoundedCornerShape(24.dp), MANEUVER_BG) {
        Column(Modifier.padding(horizontal = 18.dp, vertical = 14.dp)) {
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                // Below 330 dp the card shrinks the icon, padding and fonts, and lets the subtitle
                // wrap to two lines.
                val compact = maxWidth < 330.dp
                Row(verticalAlignment = Alignment.CenterVertically) {
                    ManeuverIcon(m, if (compact) 52.dp else 64.dp, AjDark.label)
                    Column(
                        Modifier.padding(start = if (compact) 12.dp else 16.dp).weight(1f),
                        verticalArrangement = Arrangement.Center,
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                line1,
                                Modifier.weight(1f),
                                color = AjDark.label,
                                fontSize = if (top != null) {
                                    if (compact) 20.sp else 23.sp
                                } else {
                                    if (compact) 28.sp else 30.sp
                                },
                                fontWeight = FontWeight.Bold,
                                lineHeight = if (top != null) 26.sp else 34.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = if (top != null) 2 else 1,
                            )
                            // The pair holds the sign kind and the distance to it. A negative
                            // distance is clamped to 0 before formatting.
                            if (priority != null) {
                                Row(Modifier.padding(start = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                                    PrioritySign(priority.first, 24.dp)
                                    Text(
                                        fmtDist(priority.second.coerceAtLeast(0.0)),
                                        Modifier.padding(start = 4.dp),
                                        color = AjDark.label2,
                                        fontSize = 12.sp,
                                    )
                                }
                            }
                        }
                        // Roundabout and numbered-exit subtitles carry "title · road", so they get
                        // two lines even on a wide card.
                        val twoLines = compact || m.type == ManeuverType.ROUNDABOUT || m.exitRef.isNotEmpty()
                        if (line2.isNotEmpty()) {
                            Text(
                                line2,
                                color = AjDark.accent,
                                fontSize = if (compact) 18.sp else 22.sp,
                                fontWeight = FontWeight.SemiBold,
                                lineHeight = if (compact) 22.sp else 26.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = if (twoLines) 2 else 1,
                            )
                        }
                    }
                }
            }
            // remember has no keys, so the same LanesLatch instance survives recompositions even
            // when m changes. update runs on each recomposition, with the approach road from
            // voiceRoadOf. Because of the && short-circuit, it is not called at all in lanes-only
            // mode.
            val latch = remember { LanesLatch() }
            if (!lanesOnly && latch.update(m, distM, radiusM, speedMps, voiceRoadOf(m.approach))) {
                LanesRow(m.lanes)
            }
            // Preview of the following maneuver when it comes right after this one.
            if (!lanesOnly && nextManeuver != null && nextManeuver.atM - m.atM < 400.0) {
                Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.nav_then), color = AjDark.label2, fontSize = 14.sp)
                    Box(Modifier.padding(start = 8.dp)) {
                        ManeuverIcon(nextManeuver, 26.dp, AjDark.label)
                    }
                }
            }
        }
    }
}

@Composable
fun ManeuverIcon(m: Maneuver, size: Dp, fg: Color = Color.White) {
    Canvas(Modifier.size(size)) {
        val w = this.size.width
        val sw = w * 0.11f
        val stroke = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round)
        val dim = fg.copy(alpha = 0.3f)
        when (m.type) {
            // Roundabout: a dim ring of radius 0.2w, an entry line from the bottom to the ring,
            // and an exit spoke from the ring edge out to 2.1r. The spoke uses the raw
            // turnAngleDeg, clockwise from up. Example: 90° gives p1 = (c.x + r, c.y) and p2 =
            // (c.x + 2.1r, c.y), and the head points right.
            ManeuverType.ROUNDABOUT -> {
                val cx = w / 2
                val c = Offset(cx, 0.5f * w)
                val r = 0.2f * w
                drawCircle(dim, r, c, style = stroke)
                drawLine(fg, Offset(cx, w * 0.95f), Offset(cx, c.y + r), strokeWidth = sw, cap = StrokeCap.Round)
                // exit spoke, pointing the way out of the circle
                val a = Math.toRadians(m.turnAngleDeg).toFloat()
                val p1 = Offset(sin(a) * r + c.x, c.y - cos(a) * r)
                val p2 = Offset(sin(a) * r * 2.1f + c.x, c.y - cos(a) * r * 2.1f)
                drawLine(fg, p1, p2, strokeWidth = sw, cap = StrokeCap.Round)
                arrowHead(p2, m.turnAngleDeg.toFloat(), w, fg)
            }
            // Arrive: an outlined circle in the upper part with a short stem below it.
            ManeuverType.ARRIVE -> {
                val cx = w / 2
                drawCircle(fg, w * 0.22f, Offset(cx, w * 0.4f), style = stroke)
                drawLine(fg, Offset(cx, w * 0.62f), Offset(cx, w * 0.92f), strokeWidth = sw, cap = StrokeCap.Round)
            }
            // U-turn: the shaft rises at 0.62w, a cubic curve arcs over to the left leg at 0.3w,
            // and the leg descends to y = 0.62w (x is reused as the y value). The head, rotated
            // 180° at y = 0.7w, has its base at 0.58w, overlapping the end of the leg.
            ManeuverType.UTURN -> {
                val path = Path()
                val x = w * 0.62f
                path.moveTo(x, w * 0.92f)
                val y = w * 0.4f
                path.lineTo(x, y)
                val t = w * 0.1f
                val l = w * 0.3f
                path.cubicTo(x, t, l, t, l, y)
                path.lineTo(l, x)
                drawPath(path, fg, style = stroke)
                arrowHead(Offset(l, w * 0.7f), 180f, w, fg)
            }
            else -> {
                // Every other type draws a stem from the bottom to mid, then a 0.42w limb at
                // arrowDeg's angle, capped by arrowHead.
                val deg = arrowDeg(m.type, m.turnAngleDeg)
                val cx = w / 2
                val mid = Offset(cx, 0.55f * w)
                val bottomY = 0.95f * w
                val bottom = Offset(cx, bottomY)
                // the road carrying on past the fork
                if (m.type in setOf(
                        ManeuverType.EXIT_LEFT, ManeuverType.EXIT_RIGHT,
                        ManeuverType.KEEP_LEFT, ManeuverType.KEEP_RIGHT,
                    )
                ) {
                    drawLine(
                        dim,
                        mid,
                        Offset(cx - (if (deg < 0f) -1 else 1) * w * 0.08f, 0.08f * w),
                        strokeWidth = sw,
                        cap = StrokeCap.Round,
                    )
                }
                // For MERGE, a dim line from the lower left joins the main stem at mid.
                if (m.type == ManeuverType.MERGE) {
                    drawLine(dim, Offset(0.15f * w, bottomY), mid, strokeWidth = sw, cap = StrokeCap.Round)
                }
                val rad = Math.toRadians(deg.toDouble()).toFloat()
                val len = 0.42f * w
                // Example: deg 90 puts the tip at (mid.x + 0.42w, mid.y); deg -30 leans it up and
                // to the left.
                val tip = Offset(sin(rad) * len + mid.x, mid.y - cos(rad) * len)
                drawLine(fg, bottom, mid, strokeWidth = sw, cap = StrokeCap.Round)
                drawLine(fg, mid, tip, strokeWidth = sw, cap = StrokeCap.Round)
                arrowHead(tip, deg, w, fg)
            }
        }
    }
}

/**
 * Draws a priority road sign: main-road diamond, give-way triangle, or
 * stop octagon. Sized in dp.
 */
@Composable
fun PrioritySign(kind: Priority, size: Dp) {
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(size)) {
            val w = this.size.width
            val stroke = Stroke(width = w * 0.11f, join = StrokeJoin.Round)
            // Builds a closed polygon through the points in order. The list must be non-empty,
            // because p[0] is read.
            fun poly(p: List<Offset>): Path {
                val path = Path()
                path.moveTo(p[0].x, p[0].y)
                p.drop(1).forEach { path.lineTo(it.x, it.y) }
                path.close()
                return path
            }
            when (kind) {
                // priority road: yellow diamond, white border
                Priority.MAIN -> {
                    // The diamond's half-diagonal is 0.36w around the centre. It is filled first,
                    // then stroked, so the white border sits on top.
                    val r = 0.36f * w
                    val c = w / 2
                    val path = poly(
                        listOf(
                            Offset(c, c - r), Offset(c + r, c), Offset(c, c + r), Offset(c - r, c),
                        ),
                    )
                    drawPath(path, Color(0xFFFFC400))
                    drawPath(path, Color.White, style = stroke)
                }
                // give way: downward white triangle with red border
                Priority.GIVE_WAY -> {
                    // Two top corners at 0.2w height and an apex at 0.88w make a downward-pointing
                    // triangle.
                    val top = 0.2f * w
                    val path = poly(
                        listOf(
                            Offset(0.1f * w, top),
                            Offset(0.9f * w, top),
                            Offset(w / 2, w * 0.88f),
                        ),
                    )
                    drawPath(path, Color.White)
                    drawPath(path, Color(0xFFE53935), style = stroke)
                }
                // stop sign: red octagon, white border
                Priority.STOP -> {
                    val r = 0.44f * w
                    // Eight vertices 45° apart, starting at 22.5°, leave flat edges at the top,
                    // bottom and sides. The border is thinner (0.06w) than on the other signs.
                    val pts = (0 until 8).map { i ->
                        val a = Math.toRadians(i * 45.0 + 22.5)
                        val c = w / 2
                        Offset(cos(a).toFloat() * r + c, sin(a).toFloat() * r + c)
                    }
                    val path = poly(pts)
                    drawPath(path, Color(0xFFD32F2F))
                    drawPath(path, Color.White, style = Stroke(width = w * 0.06f))
                }
            }
        }
        // The STOP text scales with the sign: its font size in sp is 24% of the dp size, so a 24
        // dp sign gets 5.76 sp.
        if (kind == Priority.STOP) {
            Text(
                "STOP",
                color = Color.White,
                fontSize = (0.24f * size.value).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
    }
}

/**
 * Speed-limit sign: white circle with a red ring and the limit inside, or
 * with a grey dashed ring and "≈" above the number when the limit is approximate.
 */
@Composable
fun SpeedLimitSign(limit: Int, lowered: Boolean = false) {
    // The exact limit uses a solid red border modifier, then returns early.
    if (!lowered) {
        Box(
            Modifier.size(56.dp)
                .shadow(6.dp, CircleShape, clip = false)
                .background(Color.White, CircleShape)
                .border(5.dp, Color(0xFFFF3B30), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(limit.toString(), color = Color.Black, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        return
    }
    // The approximate limit draws its ring in drawBehind, on top of the white background and under
    // the text. The radius is inset by half the 4 dp stroke so the ring stays inside the 56 dp
    // circle. Dashes run 6 dp on and 4 dp off.
    Box(
        Modifier.size(56.dp)
            .shadow(6.dp, CircleShape, clip = false)
            .background(Color.White, CircleShape)
            .drawBehind {
                val sw = 4.dp.toPx()
                drawCircle(
                    Color(0xFF8E8E93),
                    radius = size.minDimension / 2 - sw / 2,
                    style = Stroke(
                        width = sw,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx()), 0f),
                    ),
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("≈", color = Color(0xFF6E6E73), fontSize = 11.sp, lineHeight = 11.sp)
            Text(
                limit.toString(),
                color = Color(0xFF6E6E73),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 17.sp,
            )
        }
    }
}

/**
 * Picks a string id. More than 300 gives m_map_end. Otherwise, being arrived or having the next
 * distance at 150 or less gives m_arrive, and anything else gives m_dest_ahead. Example: distM 200
 * with nextDist 120 gives m_arrive; distM 200 with null nextDist, not arrived, gives m_dest_ahead.
 */
fun arriveLabel(distM: Double, arrived: Boolean, nextDist: Double?): Int = when {
    distM > 300.0 -> R.string.m_map_end
    arrived || (nextDist != null && nextDist <= 150.0) -> R.string.m_arrive
    else -> R.string.m_dest_ahead
}

/**
 * Degrees clockwise from up, the same convention the lane arrows use. Keep and exit lean 30°,
 * slightly less than slight turns at 40°. Types not listed draw straight.
 */
private fun arrowDeg(type: ManeuverType, turnAngleDeg: Double): Float = when (type) {
    ManeuverType.STRAIGHT, ManeuverType.DEPART, ManeuverType.MERGE -> 0f
    ManeuverType.SLIGHT_LEFT -> -40f
    ManeuverType.SLIGHT_RIGHT -> 40f
    ManeuverType.LEFT -> -90f
    ManeuverType.RIGHT -> 90f
    ManeuverType.SHARP_LEFT -> -135f
    ManeuverType.SHARP_RIGHT -> 135f
    ManeuverType.KEEP_LEFT, ManeuverType.EXIT_LEFT -> -30f
    ManeuverType.KEEP_RIGHT, ManeuverType.EXIT_RIGHT -> 30f
    // the arrow shows how far round the circle the exit is
    ManeuverType.ROUNDABOUT -> turnAngleDeg.toFloat().coerceIn(-170f, 170f)
    else -> 0f
}

/**
 * The apex is 0.06w above `at` and the base 0.12w below it, with a half-width of 0.15w. `at`
 * therefore sits inside the head and covers the end of the line. Example: deg 90 rotates the head
 * about `at` so it points right.
 */
private fun DrawScope.arrowHead(at: Offset, deg: Float, w: Float, c: Color) {
    // triangle pointing up, rotated around the tip
    rotate(deg, at) {
        val path = Path()
        path.moveTo(at.x, at.y - 0.06f * w)
        path.lineTo(at.x - 0.15f * w, at.y + w * 0.12f)
        path.lineTo(at.x + 0.15f * w, at.y + w * 0.12f)
        path.close()
        drawPath(path, c)
    }
}

/**
 * ETA/remaining in a locale-aware compact form: "18 min" / "1 h 12 min".
 */
fun fmtDuration(ctx: Context, seconds: Double): String {
    // Minutes are truncated, with at least 1 kept. Example: 30 s gives 1 min, and 3700 s gives 61
    // min, formatted through nav_hmin as 1 and 1.
    val m = (seconds / 60).toInt().coerceAtLeast(1)
    return if (m < 60) ctx.getString(R.string.nav_min, m)
    else ctx.getString(R.string.nav_hmin, m / 60, m % 60)
}

/**
 * Locale-aware count-down to the next maneuver, with fine steps near the
 * turn.
 */
fun fmtManeuverDist(ctx: Context, distM: Double, radiusM: Double, upTo: Double = Double.POSITIVE_INFINITY): String {
    // The position radius is checked before the distance, so a wide radius keeps the coarse 500 m
    // unit even right at the turn. With radiusM 40 and distM 437 the unit is 50, and 437 rounds to
    // 450.
    val unit = when {
        radiusM > 150 -> 500.0   // very uncertain position: coarse, "≈"
        radiusM > 60 -> 100.0    // moderately uncertain position: round to 100m
        distM < 200 -> 10.0   // real turn approach: fine steps
        distM < 1000 -> 50.0
        else -> 100.0
    }
    // Close to the maneuver point with a tight position radius: say "now".
    if (distM < 30 && radiusM < 60) return ctx.getString(R.string.dist_now)
    // Round to the unit, then (re)apply the shown-segment cap (`upTo`).
    val rounded = (distM / unit).roundToLong() * unit
    // When the distance is under half a unit the rounding gives 0, so it falls back to 10 m steps.
    // With radiusM 200 and distM 120, 120 / 500 rounds to 0, the fallback gives 120, and it is
    // shown as "≈ 120".
    val r0 = if (rounded > 0) rounded else (distM / 10).roundToLong() * 10.0
    // Keep at least 10: stops it rendering "0 m".
    val r = r0.coerceAtLeast(10.0)
    // upTo is rounded up to a multiple of 10, with at least 10 kept; an infinite upTo stays
    // infinite, so nothing is capped. Example: upTo 437 gives a bound of 440, so a rounded 450 is
    // shown as 440.
    val bound = max(10.0, ceil(upTo / 10) * 10)
    val shown = if (r > bound) bound else r
    val s = fmtDist(shown)
    // The "≈" prefix goes on every radius above 60, covering both the 100 and 500 m bands. At
    // exactly 60 the unit follows the distance, and neither "≈" nor "now" applies.
    return if (radiusM > 60) "≈ $s" else s
}

/**
 * Top line of the card worded from the junction hint: the nearest, n-th or
 * soon turn to a side, an exit, a roundabout exit, the departure, or
 * "<maneuver> · <range>".
 */
fun junctionTop(ctx: Context, m: Maneuver, junction: IntRange?, distM: Double, radiusM: Double): String {
    // The range is distM ± radiusM, with the lower end clamped at 0. Example: distM 120 and radius
    // 50 format 70 and 170; distM 30 and radius 50 format 0 and 80.
    fun range(): String =
        ctx.getString(R.string.hint_range, fmtDist((distM - radiusM).coerceAtLeast(0.0)), fmtDist(distM + radiusM))

    val right = isRightTurn(m.type)
    // junctionWording picks the kind of wording and the count n. The side comes from isRightTurn,
    // and only the NEAREST, NTH and SOON strings use it.
    val (kind, n) = junctionWording(m.type, junction)
    return when (kind) {
        JunctionKind.NEAREST -> ctx.getString(
            if (right) R.string.hint_right_1 else R.string.hint_left_1,
        )
        JunctionKind.NTH -> ctx.getString(
            if (right) R.string.hint_right_n else R.string.hint_left_n,
            n,
        )
        JunctionKind.SOON -> ctx.getString(
            if (right) R.string.hint_right_soon else R.string.hint_left_soon,
        )
        // An exit gets an "exit n · " tag only when exitRef is set; otherwise the line is just the
        // range.
        JunctionKind.EXIT -> {
            // no arrow for an exit — "Exit 40 · …"
            val tag = if (m.exitRef.isNotEmpty()) ctx.getString(R.string.m_exit_n, m.exitRef) + " · " else ""
            tag + range()
        }
        JunctionKind.ROUNDABOUT -> {
            val exit = m.roundaboutExit
            ctx.getString(R.string.m_roundabout, exit)
        }
        // Depart and the general range case reuse the instruction from maneuverText; only RANGE
        // appends " · " and the range.
        JunctionKind.DEPART -> maneuverText(ctx, m).first
        JunctionKind.RANGE -> maneuverText(ctx, m).first + " · " + range()
    }
}

/**
 * Returns (line1, line2) for the maneuver card.
 */
fun maneuverLines(
    title: String,
    sub: String,
    type: ManeuverType,
    hasExit: Boolean,
    lanesOnly: Boolean,
    dist: String,
): Pair<String, String> {
    if (lanesOnly || (type == ManeuverType.ARRIVE && dist.isEmpty()))
        return title to ""
    val s = sub.removePrefix("→ ").trim()
    val line2 = when {
        type == ManeuverType.ARRIVE || type == ManeuverType.DEPART || s.isEmpty() -> title
        type == ManeuverType.ROUNDABOUT || hasExit -> "$title · $s"
        else -> s
    }
    return dist to line2
}

/**
 * Build `(instruction, subtitle)`. The subtitle names the destination the
 * maneuver leads towards, or the road you turn onto when there's none.
 */
fun maneuverText(ctx: Context, m: Maneuver): Pair<String, String> {
    // The road name is preferred, and the ref is used when the name is empty; this value feeds
    // both DEPART and the "onto" subtitle.
    val r = m.road.ifEmpty { m.ref }
    val instr = when (m.type) {
        ManeuverType.DEPART -> if (r.isNotEmpty()) ctx.getString(R.string.m_depart, r) else ctx.getString(R.string.m_depart0)
        ManeuverType.LEFT -> ctx.getString(R.string.m_left)
        ManeuverType.RIGHT -> ctx.getString(R.string.m_right)
        ManeuverType.STRAIGHT -> ctx.getString(R.string.m_straight)
        ManeuverType.SLIGHT_LEFT -> ctx.getString(R.string.m_slight_left)
        ManeuverType.SLIGHT_RIGHT -> ctx.getString(R.string.m_slight_right)
        ManeuverType.SHARP_LEFT -> ctx.getString(R.string.m_sharp_left)
        ManeuverType.SHARP_RIGHT -> ctx.getString(R.string.m_sharp_right)
        ManeuverType.UTURN -> ctx.getString(R.string.m_uturn)
        ManeuverType.ROUNDABOUT -> ctx.getString(R.string.m_roundabout, m.roundaboutExit)
        ManeuverType.MERGE -> ctx.getString(R.string.m_merge)
        ManeuverType.KEEP_LEFT -> ctx.getString(R.string.m_keep_left)
        ManeuverType.KEEP_RIGHT -> ctx.getString(R.string.m_keep_right)
        ManeuverType.EXIT_LEFT, ManeuverType.EXIT_RIGHT ->
            if (m.exitRef.isNotEmpty()) ctx.getString(R.string.m_exit_n, m.exitRef)
            else ctx.getString(if (m.type == ManeuverType.EXIT_LEFT) R.string.m_exit_left else R.string.m_exit_right)
        // ARRIVE ignores m and reads the current Navigation.ui value: the destination gap, the
        // arrived flag and the distance to the next maneuver, all passed to arriveLabel.
        ManeuverType.ARRIVE -> ctx.getString(
            arriveLabel(
                Navigation.ui.value.destGapM,
                Navigation.ui.value.arrived,
                Navigation.ui.value.progress?.distToNextM,
            ),
        )
    }
    // The destination ref comes first, then the destination with ";" separators turned into ", ",
    // joined by a space. Example: "E40" and "A;B" give "E40 A, B".
    val dest = buildList {
        if (m.destinationRef.isNotEmpty()) add(m.destinationRef)
        if (m.destination.isNotEmpty()) add(m.destination.replace(";", ", "))
    }.joinToString(" ")
    // Arrive and depart never get a subtitle. Otherwise a destination wins over the road, and with
    // neither the subtitle is empty.
    val sub = when {
        m.type == ManeuverType.ARRIVE || m.type == ManeuverType.DEPART -> ""
        dest.isNotEmpty() -> ctx.getString(R.string.m_towards, dest)
        r.isNotEmpty() -> ctx.getString(R.string.m_onto, r)
        else -> ""
    }
    return instr to sub
}

/**
 * The limit to show: the road's limit when [nearStart] allows it, else an
 * exact camera's limit within 150 m, else the road's limit unconfirmed.
 */
internal fun shownLimit(limit: Int?, nearStart: Boolean, alert: CameraAlert?): ShownLimit? {
    // Precedence: the road limit when nearStart holds, then an exact camera within 150 m, then the
    // road limit with false as the second argument. Values of 0 or below count as absent. Example:
    // limit 50, nearStart false, an exact camera at 120 m with 70 gives (70, true); the same
    // camera at 200 m gives (50, false).
    limit?.takeIf { it > 0 && nearStart }?.let { return ShownLimit(it, true) }
    alert?.takeIf { it.exact && it.distM <= 150.0 }?.limitKmh?.takeIf { it > 0 }?.let { return ShownLimit(it, true) }
    limit?.takeIf { it > 0 }?.let { return ShownLimit(it, false) }
    return null
}
