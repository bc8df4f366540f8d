/*
 * Stores (key, vertex) pairs in two parallel arrays as a binary min-heap, so pop returns the
 * vertex with the smallest key and leaves that key in lastKey. push sifts the new pair up from the
 * end, and pop fills the root from the last slot and sifts it down. Both arrays double together
 * when full, and clear only resets size, so the capacity is reused.
 */
package ua.zalneria.core.route

/**
 * Бінарний min-хіп на примітивних масивах: ключ — пріоритет, значення — вершина.
 */
class Heap(initialCapacity: Int = 1024) {
    private var keys = IntArray(initialCapacity)
    private var vals = IntArray(initialCapacity)
    private var size = 0

    // Ключ щойно витягнутого pop().
    var lastKey = 0
        private set
    fun isEmpty(): Boolean = size == 0

    fun clear() { size = 0 }

    /** Ключ вершини хіпа без витягання. */
    fun peekKey(): Int = keys[0]

    fun push(key: Int, value: Int) {
        if (size == keys.size) { keys = keys.copyOf(size * 2); vals = vals.copyOf(size * 2) }
        var i = size++
        while (i > 0) {
            val parent = (i - 1) shr 1
            // The loop stops at a parent with an equal key, so the new pair stays below entries
            // with the same priority.
            if (keys[parent] <= key) break
            keys[i] = keys[parent]; vals[i] = vals[parent]; i = parent
        }
        keys[i] = key; vals[i] = value
    }

    fun pop(): Int {
        val topVal = vals[0]; lastKey = keys[0]
        size--
        if (size > 0) {
            val k = keys[size]; val v = vals[size]
            var i = 0
            while (true) {
                var c = 2 * i + 1
                if (c >= size) break
                // Descends toward the smaller child: with child keys 5 and 3, it goes to 3.
                if (c + 1 < size && keys[c + 1] < keys[c]) c++
                if (keys[c] >= k) break
                keys[i] = keys[c]; vals[i] = vals[c]; i = c
            }
            keys[i] = k; vals[i] = v
        }
        return topVal
    }
}
