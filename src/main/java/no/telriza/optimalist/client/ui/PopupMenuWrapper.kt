/*
 * Builds a popup menu anchored to a view, binding each added label to its own callback.
 */
package no.telriza.optimalist.client.ui

import android.content.Context
import android.view.View
import android.widget.PopupMenu

class PopupMenuWrapper(
        context: Context,
        anchor: View) {

    private val menu = PopupMenu(context, anchor)

    fun add(enabled: Boolean, label: String, onClick: () -> Unit) {
        menu.menu.add(label).apply {
            setOnMenuItemClickListener {
                onClick()
                true
            }
            // A disabled item still shows in the menu but cannot be clicked.
            isEnabled = enabled
        }
    }

    fun add(label: String, onClick: () -> Unit) {
        add(true, label, onClick)
    }

    fun show() {
        menu.show()
    }
}
