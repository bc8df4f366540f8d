/*
 * Returns composable row content with one text line: the data_region_row resource filled with the
 * region's name and mb of its gzBytes.
 */
package ua.zalneria.nav.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ua.zalneria.nav.R
import ua.zalneria.nav.engine.Region

internal fun RegionRowText(region: Region): @Composable RowScope.() -> Unit = {
    Text(
        stringResource(
            R.string.data_region_row,
            region.name,
            mb(region.gzBytes),
        ),
    )
}
