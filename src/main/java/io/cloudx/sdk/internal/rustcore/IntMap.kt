/*
 * Maps Int keys to non-null values by linear probing in a power-of-two table, where a null in vals
 * marks an empty slot, which is why V excludes null. Inserts grow the table to hold load at or
 * below three quarters, so every probe loop reaches an empty slot and ends. Removal shifts later
 * entries back rather than leaving markers, and iteration follows slot order, not insertion order.
 */
package io.cloudx.sdk.internal.rustcore

// Open addressing over flat key and value arrays: no per-entry nodes, no key boxing.
internal class IntMap<V : Any>(initialCapacity: Int = 16) {

    private var keys = IntArray(tableSize(initialCapacity))
    private var vals = arrayOfNulls<Any>(keys.size)

    var size = 0
        private set

    operator fun get(key: Int): V? {
        val i = find(key)
        @Suppress("UNCHECKED_CAST")
        return if (i >= 0) vals[i] as V else null
    }

    fun containsKey(key: Int): Boolean = find(key) >= 0

    operator fun set(key: Int, value: V) {
        // Grows before an insert would pass 3/4 load: with 16 slots and size 12, 13*4 = 52 > 48,
        // so the table doubles to 32.
        if ((size + 1) * 4 > keys.size * 3) grow()
        val mask = keys.size - 1
        var slot = mix(key) and mask
        // Stops at the first empty slot; an equal key met before it is overwritten in place and
        // size stays unchanged.
        while (vals[slot] != null) {
            if (keys[slot] == key) {
                vals[slot] = value
                return
            }
            slot = (slot + 1) and mask
        }
        keys[slot] = key
        vals[slot] = value
        size++
    }

    /** Backward-shift deletion: no tombstones, so probe lengths never degrade. */
    fun remove(key: Int): V? {
        var slot = find(key)
        if (slot < 0) return null
        @Suppress("UNCHECKED_CAST")
        val removed = vals[slot] as V
        val mask = keys.size - 1
        var next = (slot + 1) and mask
        while (vals[next] != null) {
            val home = mix(keys[next]) and mask
            // The entry may fill the hole unless its home lies cyclically between the hole and its slot.
            val movable = if (slot <= next) home !in (slot + 1)..next else home in (next + 1)..slot
            if (movable) {
                keys[slot] = keys[next]
                vals[slot] = vals[next]
                slot = next
            }
            next = (next + 1) and mask
        }
        vals[slot] = null
        size--
        return removed
    }

    fun clear() {
        // Only values are wiped; stale keys are ignored because emptiness is read from vals, and
        // the table keeps its grown size.
        vals.fill(null)
        size = 0
    }

    fun forEach(action: (Int, V) -> Unit) {
        for (i in keys.indices) {
            val v = vals[i] ?: continue
            @Suppress("UNCHECKED_CAST")
            action(keys[i], v as V)
        }
    }

    fun values(): List<V> = ArrayList<V>(size).also { out ->
        for (v in vals) {
            if (v != null) {
                @Suppress("UNCHECKED_CAST")
                out.add(v as V)
            }
        }
    }

    private fun find(key: Int): Int {
        val mask = keys.size - 1
        var slot = mix(key) and mask
        while (true) {
            if (vals[slot] == null) return -1
            if (keys[slot] == key) return slot
            slot = (slot + 1) and mask
        }
    }

    private fun grow() {
        val oldKeys = keys
        val oldVals = vals
        keys = IntArray(oldKeys.size * 2)
        vals = arrayOfNulls(keys.size)
        // size restarts at zero because set counts each reinserted entry again; the doubled table
        // cannot trigger a nested grow.
        size = 0
        for (i in oldKeys.indices) {
            val v = oldVals[i] ?: continue
            @Suppress("UNCHECKED_CAST")
            set(oldKeys[i], v as V)
        }
    }

    private companion object {
        // Multiplicative hash scatters nearby keys across the table.
        fun mix(key: Int): Int = key * -0x61c88647 xor (key * -0x61c88647 ushr 16)

        fun tableSize(capacity: Int): Int {
            var size = 8
            // Picks the smallest power of two, from 8, whose 3/4 covers capacity: 16 steps 8, 16,
            // then stops at 32, since 32*3 = 96 is not below 64.
            while (size * 3 < capacity * 4) size *= 2
            return size
        }
    }
}
