/*
 * Adapts a fixed list of items to rows and forwards each row's events to one set of adapter-level
 * events. Listeners subscribe here once, instead of per row; click and long-press carry the
 * adapter position, and drag carries the row's holder.
 */
package no.telriza.optimalist.client.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import no.telriza.optimalist.client.R
import no.telriza.optimalist.client.UIListItem
import no.telriza.optimalist.common.Event

class MainListViewMgr(
        context: Context,
        val data: List<UIListItem>) : RecyclerView.Adapter<MainListRow>() {

    private var inflater: LayoutInflater = LayoutInflater.from(context)
    val onClick = Event<Int>()
    val onLongPress = Event<Int>()
    val onDrag = Event<RecyclerView.ViewHolder>()

    override fun getItemCount() = data.size

    override fun onBindViewHolder(holder: MainListRow, position: Int) {
        holder.item = data[position]
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainListRow {
        val view = inflater.inflate(R.layout.main_list_row, parent, false)
        val row = MainListRow(view)
        row.onClick += { onClick(it) }
        // The drag signal carries no position, so the holder captured at creation is passed on
        // instead.
        row.onDrag += { onDrag(row) }
        row.onLongPress += { onLongPress(it) }
        return row
    }
}
