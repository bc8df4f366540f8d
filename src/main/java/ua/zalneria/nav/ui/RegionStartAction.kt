/*
 * Each call of the returned handler runs RegionDownload.startRegion for the region first, then
 * onDismiss.
 */
package ua.zalneria.nav.ui

import android.content.Context
import ua.zalneria.nav.engine.Region
import ua.zalneria.nav.engine.RegionDownload

internal fun RegionStartAction(
    ctx: Context,
    region: Region,
    onDismiss: () -> Unit,
) = {
    RegionDownload.startRegion(ctx, region)
    onDismiss()
}
