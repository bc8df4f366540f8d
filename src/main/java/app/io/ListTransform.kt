/*
 * A one-argument function object that applies an operation chosen by kind, using a shared list: it
 * appends strings, passes the list to message or cell collectors, or places every stored item at
 * the origin.
 */
package app.io

import java.util.ArrayList

import placement.PlacedItem
import placement.Placer
import q6.h_2
import ua.zalneria.core.Msg
import ua.zalneria.core.radio.SharedCells
import ua.zalneria.core.replay.Synthetic

/**
 * kind 0 adds to items, and kinds 1 and 2 hand the list to helpers.
 */
class ListTransform(@JvmField val kind: Int, @JvmField val items: ArrayList<Any?>) : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = when (kind) {
        0 -> {
            items.add(item as String)
            Unit
        }
        1 -> Synthetic.collectMessage(items, item as Msg)
        2 -> SharedCells.collectCell(items, item as h_2)
        else -> {
            val scope = item as Placer
            // The incoming argument is the Placer scope, not an element, and every stored item is
            // placed at 0,0 in list order.
            for (i in 0 until items.size) {
                Placer.place(scope, items[i] as PlacedItem, 0, 0)
            }
            Unit
        }
    }
}
