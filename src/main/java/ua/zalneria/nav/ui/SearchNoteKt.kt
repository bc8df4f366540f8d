@file:JvmName("SearchNoteKt")

package ua.zalneria.nav.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ua.zalneria.core.search.SearchHint
import ua.zalneria.core.search.SearchResult
import ua.zalneria.nav.R

// The result card should say SOMETHING when the answer is not the plain thing the user
// asked for. The engine already knows the shape of that — this maps it to words.
fun searchNote(result: SearchResult): SearchNote? {
    if (result.hits.isEmpty()) {
        // With no hits, only truncation gets a note; any hint is ignored.
        if (result.truncated) return SearchNote(SearchNoteKind.CUT)
    } else {
        when (result.hint) {
            SearchHint.NONE -> {}
            SearchHint.DID_YOU_MEAN -> {
                // A blank correction counts as none, so no note.
                val corrected = result.corrected.takeIf { it.isNotBlank() }
                if (corrected != null) return SearchNote(SearchNoteKind.DID_YOU_MEAN, corrected)
            }
            SearchHint.WORDS_IGNORED -> {
                val list = words(result)
                // Joined with commas here; ELSEWHERE and PLACE_ONLY join with spaces.
                if (list != null) return SearchNote(SearchNoteKind.WORDS_IGNORED, list.joinToString(", "))
            }
            SearchHint.ELSEWHERE -> {
                val list = words(result)
                if (list != null) return SearchNote(SearchNoteKind.ELSEWHERE, list.joinToString(" "))
            }
            SearchHint.PLACE_ONLY -> {
                val list = words(result)
                if (list != null) return SearchNote(SearchNoteKind.PLACE_ONLY, list.joinToString(" "))
            }
        }
    }
    // Null means no note, e.g. hint NONE or a hint missing its words.
    return null
}

// Non-blank ignored words, or null when there are none.
private fun words(result: SearchResult): List<String>? {
    // Blank entries are dropped; a list of only blanks gives null.
    val list = result.ignoredWords.filter { it.isNotBlank() }
    return if (list.isNotEmpty()) list else null
}

/** The note in words of the interface language. */
@Composable
fun searchNoteText(n: SearchNote): String = when (n.kind) {
    SearchNoteKind.DID_YOU_MEAN -> stringResource(R.string.search_did_you_mean, n.arg)
    SearchNoteKind.WORDS_IGNORED -> stringResource(R.string.search_ignored, n.arg)
    SearchNoteKind.ELSEWHERE -> stringResource(R.string.search_elsewhere, n.arg)
    SearchNoteKind.PLACE_ONLY -> stringResource(R.string.search_place_only, n.arg)
    SearchNoteKind.CUT -> stringResource(R.string.search_cut)
}
