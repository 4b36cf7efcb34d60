/*
 * Shows a modal dialog with one single-line text field, prefilled with a default. The text is
 * handed to the callback only when the positive button is pressed; Cancel closes the dialog
 * without calling it. The private constructor leaves the companion's show as the only entry point.
 */
package no.telriza.optimalist.client.ui

import android.content.Context
import android.text.InputType
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout

import androidx.appcompat.app.AlertDialog

import no.telriza.optimalist.client.R

class UserInputDialog private constructor() {
    companion object {
        fun show(
                context: Context,
                title: String,
                default: String,
                positiveButtonText: String,
                onConfirm: (string: String) -> Unit) {
            val text = EditText(context).apply {
                setSingleLine()
                // Suggestions are turned off, so the keyboard offers no word completions for the
                // field.
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                setText(default)
                layoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    val dp = context.resources.getDimensionPixelSize(R.dimen.dialog_margin)
                    setMargins(dp, dp, dp, dp)
                }
            }
            // The field sits in a FrameLayout so that its FrameLayout margins take effect inside
            // the dialog.
            val container = FrameLayout(context).apply {
                addView(text)
            }
            val dialog = AlertDialog.Builder(context)
                    .setTitle(title)
                    .setView(container)
                    .setPositiveButton(positiveButtonText) { _, _ ->
                        onConfirm(text.text.toString())
                    }
                    .setNegativeButton("Cancel") { dialog, _ ->
                        dialog.cancel()
                    }
                    .create()
            // Focus and the visible soft-input mode are set before show, so the keyboard opens
            // with the dialog.
            text.requestFocus()
            dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            dialog.show()
        }
    }
}
