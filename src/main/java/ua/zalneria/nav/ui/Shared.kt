package ua.zalneria.nav.ui

/** What a piece of shared text turned out to hold. */
internal sealed interface Shared {
    /**
     * label is null when neither the shared text nor the link names the place.
     */
    data class Point(val lat: Double, val lon: Double, val label: String?) : Shared
    /** A short map link still to be followed; fallback is the text that came with it. */
    data class Resolve(val url: String, val fallback: String?) : Shared
    data class Search(val text: String) : Shared
}
