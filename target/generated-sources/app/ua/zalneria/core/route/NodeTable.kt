package ua.zalneria.core.route

/**
 * NodeTable — flat open-addressing map from an int node key to its search
 * state (distance, parent, data).
 *
 * The state is kept in parallel `IntArray`s (keys / dist / par / data)
 * probed linearly in one power-of-two table.
 *
 * The table is meant to be reused: `clear()` resets it between queries and
 * keeps arrays of up to [MAX_KEEP] slots.
 *
 * Empty slots hold key `-1`, so `-1` can't be stored as a key. Load factor
 * is held ≤ ~0.5 so linear probing stays short.
 */
class NodeTable(capacity: Int = MIN_CAP) {

    private var keys = IntArray(capacity) { -1 }
    private var dist = IntArray(capacity)
    private var par = IntArray(capacity)
    private var data = IntArray(capacity)
    private var mask = capacity - 1

    var size = 0
        private set

    /**
     * The capacity must be a power of two so `and mask` wraps the probe like a modulo.
     */
    init { require(capacity and mask == 0) }

    /**
     * Return the slot index for [key]. If the key is already present its
     * slot is returned `>= 0`; otherwise the first empty slot is returned
     * bitwise-inverted (`< 0`) so the caller knows both presence and the
     * value to write into. Caller must keep the load factor ≤ ~0.5.
     */
    private fun find(key: Int): Int {
        // Multiplying scatters consecutive node ids across the table; the unsigned shift keeps the
        // hash non-negative before it is masked to a slot.
        var i = (key * -0x61c88647 ushr 7) and mask
        while (true) {
            val k = keys[i]
            if (k == key) return i
            // Inverted so even slot 0 comes back negative (0.inv() is -1), which keeps "absent"
            // apart from every valid index.
            if (k == -1) return i.inv()
            i = (i + 1) and mask
        }
    }

    private fun grow() {
        val ok = keys; val od = dist; val op = par; val oa = data
        val cap = ok.size * 2
        keys = IntArray(cap) { -1 }; dist = IntArray(cap); par = IntArray(cap); data = IntArray(cap)
        mask = cap - 1
        for (i in ok.indices) {
            val k = ok[i]
            if (k != -1) {
                // The new table holds no duplicates, so find() always lands on an empty slot here;
                // size is unchanged.
                val s = find(k).inv()
                keys[s] = k; dist[s] = od[i]; par[s] = op[i]; data[s] = oa[i]
            }
        }
    }

    /** Reset for the next query. Keeps the arrays pooled; only re-sentinels
     *  the keys. If a pathological query grew the table huge, reallocate
     *  instead so one outlier doesn't pin the memory forever.
     */
    fun clear() {
        // Nothing was inserted since the last reset, so every key is already -1.
        if (size == 0) return
        if (keys.size > MAX_KEEP) {
            keys = IntArray(MIN_CAP) { -1 }; dist = IntArray(MIN_CAP); par = IntArray(MIN_CAP); data = IntArray(MIN_CAP)
            mask = MIN_CAP - 1
        } else keys.fill(-1)
        size = 0
    }

    /**
     * Absent keys report 2^30 - 1; adding two of these still fits in an Int.
     */
    fun dist(key: Int): Int { val s = find(key); return if (s < 0) 1073741823 else dist[s] }
    fun data(key: Int): Int { val s = find(key); return if (s < 0) 0 else data[s] }
    fun par(key: Int): Int { val s = find(key); return if (s < 0) -1 else par[s] }

    /**
     * Commit `key = (distance, parent, data)` iff [distance] strictly beats
     * the current value — the Dijkstra improvement step. A new key is only
     * stored with a distance below 1073741823 (the value [dist] reports for
     * an absent key). Returns true if the state was written.
     */
    fun putIfLess(key: Int, distance: Int, parent: Int, data: Int): Boolean {
        val f = find(key)
        val s: Int
        if (f >= 0) {
            if (distance >= dist[f]) return false
            s = f
        } else {
            if (distance >= 1073741823) return false
            // Grow before inserting once we'd cross ~50% load.
            s = if ((size + 1) * 2 > keys.size) {
                // Growing rehashes every key, so the slot found before the grow is stale.
                grow(); find(key).inv()
            } else f.inv()
            keys[s] = key
            size++
        }
        dist[s] = distance
        par[s] = parent
        this.data[s] = data
        return true
    }

    private companion object {
        const val MIN_CAP = 4096
        const val MAX_KEEP = 262144
    }
}
