/*
 * Holds content lambdas as singleton vals, built once and passed unchanged on every composition:
 * one receiver-free title, one empty lambda and several row-scoped labels, each showing a string
 * resource.
 */
package ua.zalneria.nav.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ua.zalneria.nav.R

internal object `ComposableSingletons$SettingsScreenKt` {
  internal val `lambda$-705763210`: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.om_pause),
    )
  }

  /**
   * Emits nothing, so a slot given this lambda composes with no content.
   */
  internal val `lambda$-470122218`: @Composable () -> Unit = {
  }

  internal val `lambda$-934178803`: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.om_download),
    )
  }

  internal val `lambda$-1330492524`: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.st_group_code),
    )
  }

  /**
   * Only this label sets its own colour, taken from aj.red. The other lambdas inherit the
   * surrounding content colour.
   */
  internal val `lambda$1591430256`: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.om_delete),
        color = aj.red,
    )
  }

  internal val `lambda$-1394385124`: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.voice_install),
    )
  }

  internal val `lambda$1055453461`: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.om_resume),
    )
  }
}
