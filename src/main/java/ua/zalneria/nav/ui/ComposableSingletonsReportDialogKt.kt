/*
 * Holds a title lambda with no receiver and four row-scoped text lambdas, each resolving a string
 * resource when composed. As singleton vals, the instances never change between compositions.
 */
package ua.zalneria.nav.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import ua.zalneria.nav.R

internal object `ComposableSingletons$ReportDialogKt` {
  /**
   * The 13.sp size makes this text smaller than the other labels here, which use the default size.
   */
  internal val `lambda$941743347`: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.rep_author),
        fontSize = 13.sp,
    )
  }

  internal val `lambda$-1501209413`: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.rep_open_chat),
    )
  }

  internal val `lambda$-1355052096`: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.rep_close),
    )
  }

  internal val `lambda$678046322`: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.rep_send),
    )
  }

  internal val `lambda$-1267286073`: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.rep_title),
    )
  }
}
