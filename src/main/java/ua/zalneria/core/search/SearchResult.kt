package ua.zalneria.core.search

/** What a search gave: the hits, nearest first, and how they relate to the query. */
data class SearchResult(
    val hits: List<SearchHit>,
    val truncated: Boolean,  // more hits were found than returned
    val hint: SearchHint,
    val corrected: String,  // the query as corrected, for DID_YOU_MEAN
    val ignoredWords: List<String>,  // the words that WORDS_IGNORED, ELSEWHERE and PLACE_ONLY name
)
