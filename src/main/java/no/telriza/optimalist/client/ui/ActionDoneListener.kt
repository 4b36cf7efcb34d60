/*
 * Turns the keyboard's Done action on a text field into a call to the given callback, consuming
 * only that action and leaving all others unhandled.
 */
package no.telriza.optimalist.client.ui

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView

class ActionDoneListener(val onActionDone: () -> Unit) : TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            onActionDone()
            return true
        }
        return false
    }
}
