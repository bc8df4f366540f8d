/*
 * Provides one row-scoped Text that shows R.string.data_get_country at the default size, built
 * once and reused as a singleton.
 */
package ua.zalneria.nav.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ua.zalneria.nav.R

internal object `ComposableSingletons$NeedMapKt` {
  internal val `lambda$-558358620`: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.data_get_country),
    )
  }
}
