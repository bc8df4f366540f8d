package ua.zalneria.core.route

/**
 * dir 0 walks toward frac 1. stoppedAtFork means the walk ended at a vertex.
 */
data class Ahead(val snap: Snap, val dir: Int, val movedM: Double, val stoppedAtFork: Boolean)
