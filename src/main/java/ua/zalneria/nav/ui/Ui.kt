/*
 * Defines a light and a dark color palette, publishes the active one through a composition local,
 * and builds rounded, shadowed Compose widgets that read their colors from it: groups, rows,
 * buttons, capsules, tiles, a segmented control, a toggle and a popup menu. AjTheme is meant to
 * wrap these widgets. It picks the palette from its dark flag, provides it through LocalAj, and
 * maps it onto a Material 3 color scheme so Material components without explicit colors match.
 * Outside AjTheme, Aj returns the dark palette, since that is LocalAj's default. Many widgets take
 * nullable color parameters and use a palette entry when they are null.
 */
package ua.zalneria.nav.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Arguments are positional, so their order must follow the AjColors constructor, and both palettes
 * must list their colors in the same order.
 */
val AjLight = AjColors(
    false,
    Color(0xFFF3F6FA), Color.White, Color(0xF7FFFFFF),
    Color(0xFF10151C), Color(0xFF66707C), Color(0xFFA9B1BC),
    Color(0x1F1B2A3A), Color(0xFFE8EDF3),
    Color(0xFF0A8FCB), Color(0xFF0FA7E6), Color(0xFF1FB86A),
    Color(0xFFF08A00), Color(0xFFE5484D),
)

/**
 * This palette is also what LocalAj yields when no AjTheme is above the caller.
 */
val AjDark = AjColors(
    true,
    Color(0xFF0D1117), Color(0xFF171D26), Color(0xF2171D26),
    Color(0xFFF2F5F8), Color(0xFF93A0AF), Color(0xFF5B6675),
    Color(0xFF263040), Color(0xFF222B37),
    Color(0xFF35B6F2), Color(0xFF35C3FF), Color(0xFF34D17F),
    Color(0xFFFFA630), Color(0xFFFF6166),
)

/**
 * A static local does not track individual readers, so providing a new palette recomposes the
 * whole subtree under the provider; that suits a value that changes only when AjTheme's dark flag
 * flips.
 */
val LocalAj = staticCompositionLocalOf { AjDark }

val Aj: AjColors
    @Composable
    @ReadOnlyComposable
    get() = LocalAj.current

/**
 * Default shape for AjFloat.
 */
val AjCardShape = RoundedCornerShape(22.dp)

val AjGroupShape = RoundedCornerShape(20.dp)

/**
 * Clip comes before background so the card fill follows the 20dp rounded corners. Children get no
 * spacing or dividers of their own, so separators must be added between rows as AjDivider calls.
 */
@Composable
fun AjGroup(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier
            .fillMaxWidth()
            .clip(AjGroupShape)
            .background(Aj.card)
    ) { content() }
}

/**
 * The clickable modifier is applied before heightIn and padding, so the ripple and touch area
 * cover the whole row, padding included. When onClick is null, no click handling is attached at
 * all.
 */
@Composable
fun AjRow(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable RowScope.() -> Unit,
) {
    Row(
        modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .heightIn(min = 48.dp)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/**
 * The 16dp start inset matches AjRow's horizontal padding, so the 0.6dp line starts under the row
 * text and runs to the trailing edge. fillMaxWidth comes after the padding, so it fills only the
 * remaining width.
 */
@Composable
fun AjDivider() {
    Box(
        Modifier
            .padding(start = 16.dp)
            .fillMaxWidth()
            .height(0.6.dp)
            .background(Aj.separator)
    )
}

/**
 * Unlike AjRow, this stacks its children vertically with 8dp gaps and taller vertical padding, and
 * never handles clicks.
 */
@Composable
fun AjCell(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) { content() }
}

/**
 * The padding is chained after the caller's modifier, so it adds to any padding the caller already
 * set.
 */
@Composable
fun AjLargeTitle(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier = modifier.padding(start = 4.dp, top = 12.dp, bottom = 6.dp),
        color = Aj.label,
        fontSize = 32.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 39.sp,
    )
}

/**
 * The back control is a 44dp circle filled with the card color. backLabel is used only as the
 * icon's content description. The title is cut to one line with an ellipsis.
 */
@Composable
fun AjScreenHeader(title: String, backLabel: String, onBack: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(Aj.card)
                .clickable(onClick = onBack),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = backLabel, modifier = Modifier.size(28.dp), tint = Aj.label) }
        Text(
            title,
            modifier = Modifier.padding(start = 14.dp),
            color = Aj.label,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * Two AnimatedVisibility blocks follow the same expanded flag. The first is a full-size scrim with
 * no ripple. The second is the menu card, and it receives the caller's modifier, so the caller
 * positions the card and the scrim always fills the parent. The card is emitted second, so inside
 * a Box it draws above the scrim.
 */
@Composable
fun AjMenu(
    expanded: Boolean,
    items: List<AjMenuItem>,
    modifier: Modifier = Modifier,
    anchorEnd: Boolean = false,
    onClose: () -> Unit,
) {
    // Dimmed scrim behind the menu; tapping it closes the menu.
    AnimatedVisibility(visible = expanded, enter = fadeIn(), exit = fadeOut()) {
        Box(
            Modifier
                .fillMaxSize()
                .background(Color(0x40000000))
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClose)
        )
    }
    // The card scales from its bottom-right corner when anchored at the end, and from its top-left
    // corner otherwise.
    val origin = if (anchorEnd) TransformOrigin(1f, 1f) else TransformOrigin(0f, 0f)
    // Slide from below when anchored at the end, from above otherwise.
    val direction = if (anchorEnd) 1 else -1
    // The slide lambda receives the card's full height in pixels. For a 300px card with anchorEnd,
    // direction * it / 2 gives +150, so the card enters from 150px below its resting place;
    // without anchorEnd it gives -150, so it enters from above. The division is integer division.
    AnimatedVisibility(
        visible = expanded,
        modifier = modifier,
        enter = fadeIn() +
            scaleIn(animationSpec = spring(stiffness = 400f), transformOrigin = origin) +
            slideInVertically { direction * it / 2 },
        exit = fadeOut() +
            scaleOut(animationSpec = spring(stiffness = 400f), transformOrigin = origin) +
            slideOutVertically { direction * it / 2 },
    ) {
        // The card is 270dp wide inside a 6dp margin. Its background is hard-coded per theme
        // rather than taken from Aj.chrome, AjFloat's default.
        AjFloat(
            Modifier.padding(6.dp).width(270.dp),
            RoundedCornerShape(18.dp),
            if (Aj.dark) Color(0xFF2C2C2E) else Color.White,
        ) {
            // Separators are drawn only between items, so none appear above the first or below the
            // last.
            items.forEachIndexed { i, item ->
                if (i > 0) {
                    Box(Modifier.fillMaxWidth().height(0.6.dp).background(Aj.separator))
                }
                // onClose runs before the item's action, so the menu begins hiding even if the
                // action shows other UI.
                Row(
                    Modifier.fillMaxWidth().clickable { onClose(); item.onClick() }.padding(horizontal = 18.dp, vertical = 15.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weighted label takes all free width and pushes the icon to the trailing
                    // edge. The icon has no content description, so accessibility relies on the
                    // label.
                    Text(item.label, modifier = Modifier.weight(1f), color = Aj.label, fontSize = 17.sp)
                    Icon(item.icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = Aj.label)
                }
            }
        }
    }
}

/**
 * The shadow is applied before the clip, with clip = false, so it is drawn outside the rounded
 * shape instead of being cut off. A null bg uses Aj.chrome.
 */
@Composable
fun AjFloat(modifier: Modifier = Modifier, shape: Shape = AjCardShape, bg: Color? = null, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier
            .shadow(10.dp, shape, clip = false)
            .clip(shape)
            .background(bg ?: Aj.chrome)
    ) { content() }
}

/**
 * Color choice: disabled wins over both primary and tint, giving a fill background with label3
 * text. Primary gives the tint (or Aj.blue) as the background with white text. Secondary gives a
 * fill background with text in the tint color; for example, primary = false with tint = Aj.accent
 * shows accent text on fill. When disabled, no click modifier is attached, so taps and long
 * presses do nothing and show no ripple. large raises padding and font size and allows two lines.
 */
@Composable
fun AjButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = true,
    enabled: Boolean = true,
    tint: Color? = null,
    large: Boolean = false,
    onLongClick: (() -> Unit)? = null,
) {
    val bg = tint ?: Aj.blue
    val btnBg = if (!enabled) Aj.fill else if (primary) bg else Aj.fill
    val fg = if (!enabled) Aj.label3 else if (primary) Color.White else bg
    Box(
        modifier
            .clip(CircleShape)
            .background(btnBg)
            .then(if (enabled) Modifier.combinedClickable(onLongClick = onLongClick, onClick = onClick) else Modifier)
            .padding(horizontal = if (large) 22.dp else 16.dp, vertical = if (large) 15.dp else 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = fg,
            fontSize = if (large) 18.sp else 15.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            lineHeight = if (large) 22.sp else 18.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = if (large) 2 else 1,
        )
    }
}

/**
 * BoxWithConstraints supplies maxWidth. At 320dp the buttons stack full width; at 340dp or more
 * they share a row, where the later button keeps its natural width and the primary button takes
 * the rest through weight. primaryEnabled affects only the primary button; the later button is
 * always enabled.
 */
@Composable
fun AjPromptButtons(later: String, onLater: () -> Unit, primary: String, onPrimary: () -> Unit, primaryEnabled: Boolean = true) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Narrow screens stack the buttons, primary on top.
        if (maxWidth < 340.dp) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                AjButton(primary, onPrimary, Modifier.fillMaxWidth(), enabled = primaryEnabled, tint = Aj.accent, large = true)
                AjButton(later, onLater, Modifier.fillMaxWidth(), primary = false, large = true)
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                AjButton(later, onLater, primary = false, large = true)
                AjButton(primary, onPrimary, Modifier.weight(1f), enabled = primaryEnabled, tint = Aj.accent, large = true)
            }
        }
    }
}

/**
 * When dot is set, a 9dp colored circle sits 7dp before the text. A null bg or fg uses Aj.chrome
 * or Aj.label. The shadow comes before the clip, as in AjFloat.
 */
@Composable
fun AjCapsule(
    text: String,
    modifier: Modifier = Modifier,
    dot: Color? = null,
    bg: Color? = null,
    fg: Color? = null,
    maxLines: Int = 1,
) {
    // Multi-line capsules get rounded corners instead of a full pill.
    val shape = if (maxLines > 1) RoundedCornerShape(16.dp) else CircleShape
    Row(
        modifier
            .shadow(6.dp, shape, clip = false)
            .clip(shape)
            .background(bg ?: Aj.chrome)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (dot != null) {
            Box(Modifier.padding(end = 7.dp).size(9.dp).background(dot, CircleShape))
        }
        Text(
            text,
            color = fg ?: Aj.label,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = maxLines,
        )
    }
}

/**
 * The icon badge uses bg at 16% alpha as its fill and full-strength bg as the icon tint. heightIn
 * comes after padding(16.dp), so the 92dp minimum applies inside the padding and the tile is at
 * least 124dp tall.
 */
@Composable
fun AjTile(icon: ImageVector, bg: Color, title: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Column(
        modifier
            .clip(RoundedCornerShape(22.dp))
            .background(Aj.card)
            .clickable(onClick = onClick)
            .padding(16.dp)
            .heightIn(min = 92.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        Box(
            Modifier
                .size(42.dp)
                .clip(CircleShape)
                .background(bg.copy(alpha = 0.16f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = bg)
        }
        Text(
            title,
            modifier = Modifier.padding(top = 12.dp),
            color = Aj.label,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 20.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
}

/**
 * The icon is 46% of the button size; the default 52dp gives about 23.9dp. size comes before
 * shadow and clip, so the shadow and the circle match the requested diameter. A null tint uses
 * Aj.blue.
 */
@Composable
fun AjRoundButton(
    icon: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    size: Dp = 52.dp,
    tint: Color? = null,
    bg: Color? = null,
    onClick: () -> Unit,
) {
    Box(
        modifier
            .size(size)
            .shadow(8.dp, CircleShape, clip = false)
            .clip(CircleShape)
            .background(bg ?: Aj.chrome)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = contentDescription, modifier = Modifier.size(size * 0.46f), tint = tint ?: Aj.blue)
    }
}

/**
 * Options share the width equally through weight(1f). A segment is highlighted when its key equals
 * selected. If no key matches, no segment is highlighted; if two keys match, both are. Tapping an
 * already selected segment still calls onSelect. The null indication removes the ripple, so the
 * accent fill is the only feedback.
 */
@Composable
fun <T> AjSegmented(options: List<Pair<T, String>>, selected: T, modifier: Modifier = Modifier, onSelect: (T) -> Unit) {
    Row(
        modifier
            .fillMaxWidth()
            .clip(CircleShape)
            .background(Aj.fill)
            .padding(3.dp)
    ) {
        options.forEach { opt ->
            val isSelected = opt.first == selected
            val optBg = if (isSelected) Aj.accent else Color.Transparent
            Box(
                Modifier
                    .weight(1f)
                    .clip(CircleShape)
                    .background(optBg)
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onSelect(opt.first) }
                    .padding(horizontal = 4.dp, vertical = 9.dp),
                contentAlignment = Alignment.Center,
            ) {
                val selColor = if (isSelected) Color.White else Aj.label
                Text(
                    opt.second,
                    color = selColor,
                    fontSize = 14.sp,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Section heading in 17sp semibold, with extra top padding to separate it from the group above.
 */
@Composable
fun Section(t: String) {
    Text(
        t,
        modifier = Modifier.padding(start = 6.dp, top = 18.dp, bottom = 2.dp),
        color = Aj.label,
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Secondary-colored 13sp helper text, inset 8dp on both sides.
 */
@Composable
fun Note(t: String) {
    Text(t, modifier = Modifier.padding(horizontal = 8.dp), color = Aj.label2, fontSize = 13.sp, lineHeight = 18.sp)
}

/**
 * The title gets 45% of the row width and the value 55%. The title's 8dp end padding sits inside
 * its share. A null valueColor uses Aj.label2.
 */
@Composable
fun AjValueRow(title: String, value: String, valueColor: Color? = null) {
    AjRow {
        Text(title, modifier = Modifier.weight(0.45f).padding(end = 8.dp), color = Aj.label, fontSize = 15.sp)
        Text(value, modifier = Modifier.weight(0.55f), color = valueColor ?: Aj.label2, fontSize = 15.sp)
    }
}

/**
 * The toggle holds no state: tapping the label sends !on, and the Switch sends its new value, so
 * the caller must feed the result back into on or the switch will not move.
 */
@Composable
fun Toggle(text: String, on: Boolean, onChange: (Boolean) -> Unit) {
    AjRow {
        Text(
            text,
            modifier = Modifier.weight(1f).clickable { onChange(!on) }.padding(end = 12.dp),
            color = Aj.label,
            fontSize = 16.sp,
        )
        Switch(
            checked = on,
            onCheckedChange = onChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = Aj.accent,
                checkedBorderColor = Color.Transparent,
                uncheckedThumbColor = Color.White,
                uncheckedTrackColor = Aj.fill,
                uncheckedBorderColor = Color.Transparent,
            ),
        )
    }
}

/**
 * Both branches map the palette the same way; only the base scheme differs, so Material roles not
 * listed here keep that base's dark or light defaults.
 */
@Composable
fun AjTheme(dark: Boolean, content: @Composable () -> Unit) {
    val colors = if (dark) AjDark else AjLight
    val scheme = if (dark) {
        darkColorScheme(
            primary = colors.blue,
            onPrimary = Color.White,
            secondary = colors.accent,
            background = colors.bg,
            onBackground = colors.label,
            surface = colors.card,
            onSurface = colors.label,
            surfaceVariant = colors.fill,
            onSurfaceVariant = colors.label2,
            surfaceContainer = colors.card,
            surfaceContainerHigh = colors.card,
            surfaceContainerHighest = colors.fill,
            outline = colors.separator,
            error = colors.red,
            secondaryContainer = colors.blue,
            onSecondaryContainer = Color.White,
        )
    } else {
        lightColorScheme(
            primary = colors.blue,
            onPrimary = Color.White,
            secondary = colors.accent,
            background = colors.bg,
            onBackground = colors.label,
            surface = colors.card,
            onSurface = colors.label,
            surfaceVariant = colors.fill,
            onSurfaceVariant = colors.label2,
            surfaceContainer = colors.card,
            surfaceContainerHigh = colors.card,
            surfaceContainerHighest = colors.fill,
            outline = colors.separator,
            error = colors.red,
            secondaryContainer = colors.blue,
            onSecondaryContainer = Color.White,
        )
    }
    // LocalAj is provided around MaterialTheme, so content can read both the Aj palette and the
    // Material scheme built from it.
    CompositionLocalProvider(LocalAj provides colors) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
