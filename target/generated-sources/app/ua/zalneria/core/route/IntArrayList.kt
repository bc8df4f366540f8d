package ua.zalneria.core.route

/** Мінімальний int-список з попередньо виділеною місткістю. */
class IntArrayList(initialCapacity: Int = 16) {
    var data = IntArray(initialCapacity); private set
    var size = 0; private set
    fun add(v: Int) { if (size == data.size) data = data.copyOf(data.size * 2); data[size++] = v }
    /**
     * The array is kept, so reuse does not reallocate.
     */
    fun clear() { size = 0 }
    fun get(i: Int) = data[i]
    operator fun set(i: Int, v: Int) { data[i] = v }
    /** Копія [0..size), відсортована і без повторів. */
    fun toSortedDistinct(): IntArray {
        val sorted = toIntArray()
        if (sorted.size > 1) sorted.sort()
        if (sorted.isEmpty()) return sorted
        var o = 1
        // o counts kept values, and each is compared with the last kept one, so [3,1,3,2] gives
        // [1,2,3].
        for (i in 1 until sorted.size) if (sorted[i] != sorted[o - 1]) sorted[o++] = sorted[i]
        return sorted.copyOf(o)
    }
    fun toIntArray() = data.copyOf(size)
}
