/*
 * Reorders the given list in place as a drag goes on. When the item is released, it reports one
 * move from where the drag began to where it ended.
 */
package no.telriza.optimalist.client.ui

import java.util.Collections
import no.telriza.optimalist.common.Event

class ItemMoveMgr<T>(private val items: List<T>) {

    private var initialPos: Int? = null
    private var newPos: Int? = null

    val itemMoved = Event<ItemMove>()

    fun checkItemRelease() {
        val pos = initialPos ?: return
        // A released drag always ends the current move, even if the item is back in place
        initialPos = null
        if (pos != newPos) {
            itemMoved(ItemMove(pos, newPos!!))
        }
    }

    fun updatePosition(itemMove: ItemMove) {
        val oldPos = itemMove.oldPos
        val newPos = itemMove.newPos
        // Bubbles the item one step at a time. For example, moving from 1 to 3 swaps (1,2) and
        // then (2,3), which shifts the items in between down by one.
        if (oldPos < newPos) {
            for (i in oldPos until newPos) {
                Collections.swap(items, i, i + 1)
            }
        } else if (newPos + 1 <= oldPos) {
            for (i in oldPos downTo newPos + 1) {
                Collections.swap(items, i, i - 1)
            }
        }
        // Only the first update in a drag records its start; later updates only change the end
        // position.
        if (initialPos == null) {
            initialPos = oldPos
        }
        this.newPos = newPos
    }
}
