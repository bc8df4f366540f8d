package ua.zalneria.nav.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.Modifier
import ua.zalneria.nav.engine.Region

// Рядок списку регіонів: кнопка запускає завантаження регіону й закриває діалог.
internal fun RegionItemContent(
    items: List<Region>,
    ctx: Context,
    onDismiss: () -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val region = items[index]

    TextButton(
        RegionStartAction(
            ctx,
            region,
            onDismiss,
        ),
        modifier = Modifier.fillMaxWidth(),
        content = RegionRowText(region),
    )
}
