/*
 * Holds the view of one list row: setting ware shows its label in the row's text view, and tapping
 * the row fires onClick, which carries no data.
 */
package no.telriza.optimalist.client.ui.additem

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import no.telriza.optimalist.client.R
import no.telriza.optimalist.common.LinkedWare
import no.telriza.optimalist.common.Signal

class ItemAddListRow(private val row: View) : RecyclerView.ViewHolder(row) {
    val onClick = Signal()
    var ware: LinkedWare? = null
        set(value) {
            field = value
            // Assigning null throws here, because the label is read through !!.
            this.textView.text = field!!.ware.label
        }

    private val textView get() = row.findViewById<TextView>(R.id.addItemListRowText)

    init {
        row.setOnClickListener { onClick() }
    }
}
