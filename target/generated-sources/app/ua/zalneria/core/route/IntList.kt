package ua.zalneria.core.route

/** Мінімальний int-акумулятор без обмеження розміру. */
private class IntList {
    var a = IntArray(64); var n = 0
    /**
     * Starts at 64 and doubles when full.
     */
    fun add(v: Int) { if (n == a.size) a = a.copyOf(n * 2); a[n++] = v }
    fun toArray() = a.copyOf(n)
}
