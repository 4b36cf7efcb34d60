/*
 * Feeds a RecyclerView with at most MAX_ITEMS wares ranked against the typed input.
 * updateAlternatives collects every database ware that is not already on the current list, keyed
 * by ware id. Setting input then reselects which of those wares are displayed. Exact label matches
 * are shown first and the rest are ranked through WareCandidateQueue. Tapping a row emits
 * onItemClicked with that row's ware.
 */
package no.telriza.optimalist.client.ui.additem

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import java.util.PriorityQueue

import no.telriza.optimalist.client.App
import no.telriza.optimalist.client.R
import no.telriza.optimalist.common.Event
import no.telriza.optimalist.common.LinkedWare

class ItemAddWareListMgr(context: Context, private val app: App) : RecyclerView.Adapter<ItemAddListRow>() {
    private val alternatives = ArrayList<LinkedWare>()
    private val displayedAlternatives = LinkedHashSet<LinkedWare>()
    private val inflater = LayoutInflater.from(context)
    val onItemClicked = Event<LinkedWare>()

    var input = ""
        set(value) {
            field = value
            updateDisplayedAlternatives()
        }

    init {
        // This runs after input has been set to empty, so every score is 0. Unless a label is
        // empty, the first five labels in alphabetical order are shown.
        updateAlternatives()
    }

    fun updateAlternatives() {
        alternatives.clear()
        val availableWares = mutableMapOf<String, LinkedWare>()
        val alphabetizedAlternatives = PriorityQueue<LinkedWare> { ware1, ware2 ->
            ware1.ware.label.compareTo(ware2.ware.label)
        }
        app.db.wares.values.forEach { availableWares[it.ware.id] = it }
        // Removing by wareId drops the wares already on the current list; ids that are not in the
        // map are ignored.
        app.currentList.map { it.listItem }.forEach { availableWares -= it.wareId }
        alphabetizedAlternatives.addAll(availableWares.values)
        alternatives += alphabetizedAlternatives
        updateDisplayedAlternatives()
    }

    override fun getItemCount() = displayedAlternatives.size

    private fun updateDisplayedAlternatives() {
        displayedAlternatives.clear()
        val mostProbableMatches = WareCandidateQueue(input)

        // Add exact matches
        for (i in 0 until alternatives.size) {
            // itemCount returns displayedAlternatives.size, so once five exact matches are found,
            // the remaining wares are never queued.
            if (itemCount >= MAX_ITEMS) {
                break
            }
            val ware = alternatives[i]
            if (ware.ware.label == input) {
                // The LinkedHashSet keeps insertion order, which puts exact matches in the first
                // positions.
                displayedAlternatives += ware
            } else {
                mostProbableMatches.add(ware)
            }
        }

        // Add most likely matches until a max number of items is reached
        while (displayedAlternatives.size < MAX_ITEMS && mostProbableMatches.items.isNotEmpty()) {
            val ware = mostProbableMatches.items.remove().ware
            displayedAlternatives += ware
        }
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ItemAddListRow, position: Int) {
        // elementAt walks the set in insertion order, so adapter positions follow the ranking.
        val ware = displayedAlternatives.elementAt(position)
        holder.ware = ware
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemAddListRow {
        val row = inflater.inflate(R.layout.add_item_list_row, parent, false)
        return ItemAddListRow(row).apply {
            // The ware is read at click time, so a recycled holder reports the ware it was last
            // bound to.
            onClick += { onItemClicked(ware!!) }
        }
    }

    companion object {
        const val MAX_ITEMS = 5
    }
}
