package ua.zalneria.nav.engine

import android.content.Context

/** Інсталює решту обраних регіонів по черзі; зупиняється на першій невдалій інсталяції. */
internal suspend fun answerMore(ctx: Context, rest: List<Region>) {
    for (region in rest) {
        // install returning false stops the loop, so later regions are never attempted.
        if (!RegionDownload.install(ctx.applicationContext, region.files, "region", listOf(region.bbox), region.name)) break
    }
}
