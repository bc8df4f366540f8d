/*
 * Supplies the fixed item content of a diagnostics list: five lambdas emit a Section heading, and
 * one shows a button that opens ReportDialog. Each lambda is a val of a singleton object, so it is
 * built once and the same instance is reused on every composition. Only the "GNSS" heading is a
 * literal, so it reads the same in every locale.
 */
package ua.zalneria.nav.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ua.zalneria.nav.R

internal object `ComposableSingletons$DiagnosticsScreenKt` {
  internal val `lambda$-712419026`: @Composable LazyItemScope.() -> Unit = {
    Section(stringResource(R.string.d_radio))
  }

  internal val `lambda$-1388994126`: @Composable LazyItemScope.() -> Unit = {
    Section(stringResource(R.string.d_estimate))
  }

  internal val `lambda$-1558137901`: @Composable LazyItemScope.() -> Unit = {
    var showReport by remember { mutableStateOf(false) }
    AjButton(
        text = stringResource(R.string.rep_title),
        onClick = { showReport = true },
        modifier = Modifier.padding(vertical = 6.dp),
        false,
    )
    if (showReport) {
      // Dismissing clears the flag, which removes the dialog on the next recomposition.
      ReportDialog { showReport = false }
    }
  }

  internal val `lambda$-374131476`: @Composable LazyItemScope.() -> Unit = {
    Section(stringResource(R.string.d_sensors))
  }

  internal val `lambda$-1050706576`: @Composable LazyItemScope.() -> Unit = {
    Section("GNSS")
  }

  internal val `lambda$-802278831`: @Composable LazyItemScope.() -> Unit = {
    Section(stringResource(R.string.d_log))
  }
}
