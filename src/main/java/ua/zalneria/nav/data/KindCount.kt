/*
 * Pairs a kind value with a count as a plain result row.
 */
package ua.zalneria.nav.data

data class KindCount(val kind: Int, val cnt: Int)
