/*
 * Supplies fixed text content as composable vals. Each val resolves one string resource at
 * composition time, so the text follows the current locale and configuration. Titles take no
 * receiver, and the rest take RowScope so they can be placed in row-scoped slots. The lambdas keep
 * no state and call nothing but Text, so the order of use does not matter. As vals of a singleton
 * object, they are created once and the same instances are reused on every composition.
 */
package ua.zalneria.nav.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import ua.zalneria.nav.R

internal object `ComposableSingletons$MapScreenKt` {
  internal val `lambda$400971765`: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.data_choose),
    )
  }

  internal val `lambda$1793541304`: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.voice_close),
    )
  }

  /**
   * data_later appears again further down as a separate instance, and both render the same text.
   * The same holds for the two data_download lambdas.
   */
  internal val `lambda$-1755860995`: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.data_later),
    )
  }

  internal val `lambda$-2053024364`: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.rd_country_no),
    )
  }

  internal val `lambda$904611507`: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.manual_ok),
    )
  }

  internal val `lambda$-1992287506`: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.rep_close),
    )
  }

  internal val `lambda$1195813826`: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.rd_more_title),
    )
  }

  internal val `lambda$-2032658672`: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.data_later),
    )
  }

  internal val `lambda$-1775402117`: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.data_download),
    )
  }

  internal val `lambda$104234649`: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.rd_country_offer_title),
    )
  }

  internal val `lambda$516612129`: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.data_download),
    )
  }

  internal val `lambda$416090311`: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.place_forget_no),
    )
  }

  /**
   * The 13.sp size makes this text smaller than the inherited default. The same string in the
   * NeedMap singleton keeps the default size.
   */
  internal val `lambda$2051167720`: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.data_get_country),
        fontSize = 13.sp,
    )
  }

  internal val `lambda$-121735848`: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.nav_route_here),
    )
  }

  internal val `lambda$2090192076`: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.manual_title),
    )
  }

  internal val `lambda$572070853`: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.place_forget_yes),
    )
  }

  /**
   * Only this text sets its own colour. All other lambdas here inherit the colour of the
   * surrounding content.
   */
  internal val `lambda$-1691959623`: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.test_off),
        // fixed library colour constant
        color = e2.t.c,
    )
  }

  internal val `lambda$-1993628281`: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.data_upd_go),
    )
  }

  internal val `lambda$-260364177`: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.voice_install),
    )
  }

  internal val `lambda$-1492859023`: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.cancel),
    )
  }

  internal val `lambda$1714548882`: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.rd_country_yes),
    )
  }
}
