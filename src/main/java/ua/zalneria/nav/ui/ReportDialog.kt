/*
 * Shows a dialog that builds a diagnostic report archive, keeps a copy in Downloads and hands it
 * to a messenger, and holds the helpers that scrub and list its contents. The dialog reads the
 * recent recordings once, lets the user opt in to adding them, and on send asks NavHub to build
 * the ZIP. The copy into Downloads runs on the IO dispatcher. The share then runs on the dialog's
 * scope, trying each known Telegram client in list order before falling back to the system
 * chooser.
 */
package ua.zalneria.nav.ui

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import ua.zalneria.nav.R
import ua.zalneria.nav.data.Settings
import ua.zalneria.nav.engine.NavHub

/**
 * Checked in this order, and the first installed package receives the share intent directly.
 */
val TELEGRAM_PACKAGES = listOf(
    "org.telegram.messenger",
    "org.telegram.messenger.web",
    "org.telegram.plus",
    "org.thunderdog.challegram",
)
const val REPORT_AUTHOR = "https://t.me/example_author"
// ?direct — відкривати в Telegram
const val REPORT_CHANNEL_DIRECT = "https://t.me/example_channel?direct"

@Composable
fun ReportDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts unchecked, so recordings join the report only when the user ticks the box.
    var withRecordings by remember { mutableStateOf(false) }
    // Remembered so the list and its size are read once per dialog, not on every recomposition.
    val recordings = remember { NavHub.recentRecordings() }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.rep_close)) }
        },
        title = { Text(stringResource(R.string.rep_title)) },
        text = {
          Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            if (recordings.isNotEmpty()) {
                // Sums the byte lengths and converts them to decimal megabytes: two files of
                // 1,500,000 bytes give 3.0.
                val totalMb = recordings.sumOf { it.length() } / 1E06
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = withRecordings, onCheckedChange = { withRecordings = it })
                    Text(stringResource(R.string.rep_add_recs, totalMb), fontSize = 15.sp)
                }
            }
            Text(stringResource(R.string.rep_inside), fontSize = 14.sp)
            Text("• " + stringResource(R.string.rep_journal), fontSize = 14.sp)
            Text("• " + stringResource(R.string.rep_info), fontSize = 14.sp)
            Text(
                stringResource(R.string.rep_steps),
                modifier = Modifier.padding(top = 6.dp),
                fontSize = 13.sp,
            )
            TextButton(
                onClick = { openLink(context, REPORT_CHANNEL_DIRECT) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.rep_open_chat)) }
            TextButton(
                onClick = {
                    scope.launch {
                        // The flag read here is the checkbox state at the moment of the tap.
                        val file = NavHub.buildReport(withRecordings)

                        // копія ZIP у Downloads/ZalneRia
                        val copied = withContext(Dispatchers.IO) { copyToDownloads(context, file) }
                        if (copied) {
                            Toast.makeText(
                                context,
                                context.getString(R.string.rep_saved, file.name),
                                Toast.LENGTH_LONG
                            ).show()
                        }

                        // Must match the authority of a declared FileProvider, otherwise
                        // getUriForFile throws.
                        val authority = "${context.packageName}.share"
                        val shareUri = FileProvider.getUriForFile(context, authority, file)

                        val send = Intent(Intent.ACTION_SEND)
                            .setType("application/zip")
                            .putExtra(Intent.EXTRA_STREAM, shareUri)
                            .putExtra(Intent.EXTRA_TEXT, context.getString(R.string.rep_msg))
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                        // спершу пробуємо встановлений Telegram, інакше — chooser
                        val telegram = TELEGRAM_PACKAGES.firstOrNull { installed(context, it) }
                        // A failed direct start, for example a missing activity, falls through to
                        // the chooser, and a second failure is swallowed so the dialog still
                        // closes.
                        runCatching {
                            if (telegram != null) {
                                // The copy constructor keeps the package off send, so the fallback
                                // chooser still lists every target.
                                context.startActivity(Intent(send).setPackage(telegram))
                            } else {
                                context.startActivity(Intent.createChooser(send, file.name))
                            }
                        }.onFailure {
                            runCatching {
                                context.startActivity(Intent.createChooser(send, file.name))
                            }
                        }
                        // Runs after either share attempt, including when both fail.
                        onDismiss()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.rep_send)) }
            TextButton(
                onClick = { openLink(context, REPORT_AUTHOR) },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.rep_author) + " " + REPORT_AUTHOR)
            }
          }
        },
    )
}

/**
 * Needs at least three fractional digits on each side, so "12.3456, 45.6789" becomes one
 * placeholder instead of two.
 */
private val COORD_PAIR = Regex("""-?\d{1,3}[.,]\d{3,}\s*[,;]\s*-?\d{1,3}[.,]\d{3,}""")
/**
 * The lookarounds stop a match from starting or ending inside a longer number, and four fractional
 * digits are required.
 */
private val COORD_ONE = Regex("""(?<![\d.])-?\d{1,3}\.\d{4,}(?![\d])""")
private val MAC = Regex("""(?i)\b[0-9a-f]{2}(?::[0-9a-f]{2}){5}\b""")
private val NET_KEY = Regex("""\b(?:W|B|LTE|NR|GSM|UMTS):\S+""")
/**
 * A non-empty group code is replaced by a marker, so only its presence reaches the report.
 */
fun settingsForReport(s: ua.zalneria.nav.data.Settings): String =
    s.copy(groupCode = if (s.groupCode.isEmpty()) "" else "<задано>").toString()
/** Прибирає з рядка журналу координати (пари й поодинокі градуси),
 *  ідентифікатори мереж і MAC-адреси. */
fun sanitizeReportLine(s: String): String = s
    .replace(COORD_PAIR, "<коорд.>")
    .replace(NET_KEY, "<мережа>")
    .replace(MAC, "<MAC>")
    .replace(COORD_ONE, "<коорд.>")
/**
 * The two fixed entries always come first, and recordings are appended unchanged, with no
 * deduplication.
 */
fun reportEntries(withRecordings: Boolean, recordings: List<String>): List<String> =
    listOf("journal.txt", "info.txt") + if (withRecordings) recordings else emptyList()

/**
 * getPackageInfo throws when the package is absent, and runCatching turns that into false.
 */
internal fun installed(context: Context, packageName: String): Boolean = runCatching {
    context.packageManager.getPackageInfo(packageName, 0)
}.isSuccess

/**
 * Returns false on a null insert, a null stream or any exception. Success puts the file under
 * Downloads/ZalneRia.
 */
internal fun copyToDownloads(context: Context, file: File): Boolean = runCatching {
    val values = ContentValues().apply {
        put(MediaStore.Downloads.DISPLAY_NAME, file.name)
        put(MediaStore.Downloads.MIME_TYPE, "application/zip")
        put(MediaStore.Downloads.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/ZalneRia")
    }
    val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
        ?: return false
    context.contentResolver.openOutputStream(uri)?.use { out ->
        file.inputStream().use { it.copyTo(out) }
    } ?: return false
    true
}.getOrDefault(false)

/**
 * A missing browser or handler is ignored silently.
 */
private fun openLink(context: Context, url: String) {
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
}
