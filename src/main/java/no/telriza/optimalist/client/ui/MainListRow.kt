/*
 * Displays one shopping-list row and turns raw touches into click, long-press and drag events. The
 * row touch listener starts a one-second timer on press and cancels it on any later action except
 * a move, so a release before the timer fires counts as a click and a timer that fires counts as a
 * long press. The shared clickable flag links the two paths: the timer clears it, so the later
 * release does not also click. The handle raises a separate drag signal on press without consuming
 * the touch. Assigning a non-null item redraws the label and checkbox.
 */
package no.telriza.optimalist.client.ui

import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.util.Timer

import no.telriza.optimalist.client.R
import no.telriza.optimalist.client.UIListItem
import no.telriza.optimalist.client.makeTimerTask
import no.telriza.optimalist.common.Event
import no.telriza.optimalist.common.Signal

class MainListRow(row: View) : RecyclerView.ViewHolder(row) {
    /**
     * Setting null leaves the previous text and icon on screen.
     */
    var item: UIListItem? = null
        set(value) {
            field = value
            if (value != null)
                updateData()
        }

    private var textView: TextView
    private var checkedImageView: ImageView
    private var handleView: ImageView

    private var timer = Timer()
    private var clickable = false

    val onClick = Event<Int>()
    val onLongPress = Event<Int>()
    val onDrag = Signal()

    companion object {
        const val LONG_PRESS_TIME_SEC = 1
    }

    init {
        textView = row.findViewById(R.id.listItemText)
        checkedImageView = row.findViewById(R.id.listItemCheckedImage)
        handleView = row.findViewById(R.id.listItemHandle)

        // The position can be RecyclerView.NO_POSITION if the holder is not currently bound.
        row.setOnClickListener { onClick.emit(bindingAdapterPosition) }
        row.setOnTouchListener { view, event ->
            if (clickable && event.action == MotionEvent.ACTION_UP)
                view.performClick()
            processTouchAction(event.action)
        }
        handleView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN)
                onDrag()
            // Returning false lets the touch keep propagating, for example to a drag helper.
            false
        }
    }

    private fun beginTimer() {
        timer.cancel()
        // A cancelled java.util.Timer cannot schedule again, so a fresh one is made for each
        // press.
        timer = Timer()
        timer.schedule(makeTimerTask { onLongPress() }, (LONG_PRESS_TIME_SEC * 1000).toLong())
    }

    private fun endTimer() {
        timer.cancel()
    }

    private fun onLongPress() {
        clickable = false
        onLongPress(bindingAdapterPosition)
    }

    private fun processTouchAction(type: Int): Boolean {
        if (type == MotionEvent.ACTION_MOVE) return false
        if (type == MotionEvent.ACTION_DOWN) {
            clickable = true
            beginTimer()
        } else {
            endTimer()
        }
        return true
    }

    private fun updateCheckbox() {
        val icon =
            if (item!!.listItem.checked) R.drawable.checkbox_outline
            else R.drawable.checkbox_blank_outline
        checkedImageView.setImageResource(icon)
    }

    private fun updateData() {
        // With quantity 3 and label Milk the text reads "3 Milk"; a null quantity shows only the
        // label.
        val quantity = if (item!!.listItem.quantity != null) "${item!!.listItem.quantity} " else ""
        val labelStr = item!!.linkedWare.ware.label
        textView.text = quantity + labelStr
        updateCheckbox()
    }
}
