package no.telriza.optimalist.client.ui

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import no.telriza.optimalist.common.Event

/**
 * Drags rows of a RecyclerView. A drag starts only through startDrag (a row's handle), and each
 * step of it is reported through onMoveItem.
 */
class ListEventMgr {

    val onMoveItem = Event<ItemMove>()

    private val touchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
        ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0
    ) {
        override fun isLongPressDragEnabled() = false

        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            onMoveItem(ItemMove(viewHolder.bindingAdapterPosition, target.bindingAdapterPosition))
            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
    })

    fun attachTo(recyclerView: RecyclerView) {
        touchHelper.attachToRecyclerView(recyclerView)
    }

    fun startDrag(holder: RecyclerView.ViewHolder) {
        touchHelper.startDrag(holder)
    }
}
