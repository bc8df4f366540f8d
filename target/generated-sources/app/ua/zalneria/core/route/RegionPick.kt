package ua.zalneria.core.route

/** Candidate region ids, and whether the user has to be asked to pick one. */
data class RegionPick(val ids: List<String>, val askUser: Boolean)
