/*
 * Holds text content as singleton vals, each built once and reused on every composition. Title
 * lambdas take no receiver, while the labels take a RowScope receiver so they can be placed in
 * row-scoped slots. One lambda shows NavDataSection instead of text.
 */
package ua.zalneria.nav.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ua.zalneria.nav.R

internal object `ComposableSingletons$MainActivityKt` {
  internal val `lambda$1819448757`: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.geo_replace_no),
    )
  }

  internal val `lambda$125065773`: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.geo_replace_title),
    )
  }

  /**
   * This is a separate instance that renders the same geo_replace_no text as the lambda above.
   */
  internal val `lambda$-1028717976`: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.geo_replace_no),
    )
  }

  internal val `lambda$-1498526684`: @Composable () -> Unit = {
    NavDataSection()
  }

  internal val `lambda$1693548006`: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.geo_replace_yes),
    )
  }

  internal val `lambda$32290512`: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.share_search_title),
    )
  }

  internal val `lambda$190079863`: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.share_search_yes),
    )
  }
}
