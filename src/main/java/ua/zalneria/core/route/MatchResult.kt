package ua.zalneria.core.route

/** Road match result: candidate roads and whether the match is confident; best is the first candidate, null when there is none. */
data class MatchResult(
    val candidates: List<RoadCandidate>,
    val confident: Boolean,
) { val best: RoadCandidate? get() = candidates.firstOrNull() }
