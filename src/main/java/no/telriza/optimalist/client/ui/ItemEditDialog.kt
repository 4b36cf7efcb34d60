/*
 * Shows an editing dialog for one list entry, where the user can rename its ware, change its
 * quantity, drop the entry from the list or delete the ware entirely. The entry is looked up
 * lazily from the app's current list by the ware id in the arguments, so it can only be read once
 * the fragment is attached. The Done button and the keyboard's Done action both run submit and
 * then close the dialog. Submit writes back to the app only the fields that changed.
 */
package no.telriza.optimalist.client.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import no.telriza.optimalist.client.AppSpawner
import no.telriza.optimalist.client.R
import no.telriza.optimalist.client.UIListItem

/**
 * Android rebuilds a shown dialog through the no-argument constructor when it recreates the
 * screen, so the item is found again by the ware id in the arguments.
 */
class ItemEditDialog() : DialogFragment() {

    companion object {
        private const val WARE_ID = "wareId"
    }

    constructor(origin: UIListItem) : this() {
        arguments = Bundle().apply { putString(WARE_ID, origin.listItem.wareId) }
    }

    private val app by lazy { (requireActivity().application as AppSpawner).app }
    /**
     * Throws if no entry in the current list still carries the stored ware id, since first finds
     * no match.
     */
    private val origin by lazy { app.currentList.first { it.listItem.wareId == requireArguments().getString(WARE_ID) } }

    private var nameText: TextView? = null
    private var quantityText: EditText? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.edit_item, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        nameText = view.findViewById(R.id.editItemNameText)
        nameText!!.text = origin.linkedWare.ware.label

        quantityText = view.findViewById(R.id.editItemQuantityText)
        // A null quantity leaves the field empty instead of showing the text null.
        if (origin.listItem.quantity != null) {
            quantityText!!.setText(origin.listItem.quantity.toString())
        }

        view.findViewById<Button>(R.id.editItemDoneBtn).setOnClickListener {
            submit()
            dismiss()
        }

        view.findViewById<Button>(R.id.editItemRemoveBtn).setOnClickListener {
            app.removeListItem(origin)
            dismiss()
        }

        view.findViewById<Button>(R.id.editItemRemoveWareBtn).setOnClickListener {
            promptRemoveWare()
            dismiss()
        }

        quantityText!!.setOnEditorActionListener(ActionDoneListener { submit(); dismiss() })
        quantityText!!.requestFocus()

        // Opens the soft keyboard with the dialog, because the quantity field already has focus.
        dialog!!.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

        super.onViewCreated(view, savedInstanceState)
    }

    private fun promptRemoveWare() {
        AlertDialog.Builder(requireContext())
            .setTitle("Remove ware?")
            .setPositiveButton("Remove") { _, _ -> app.removeWare(origin.linkedWare) }
            .setNegativeButton("Cancel", null)
            .setMessage("Are you sure you want to delete \"${origin.linkedWare.ware.label}\" (with history) from this list and your collection?")
            .show()
    }

    private fun submit() {
        // The name is lowercased before the comparison, so typing "Milk" over a stored "milk"
        // causes no update.
        val label = nameText!!.text.toString().lowercase()
        if (label != origin.linkedWare.ware.label) {
            origin.linkedWare.ware.label = label
            app.updateWare(origin.linkedWare.ware)
        }

        // Empty or non-numeric text gives null, so clearing the field removes a quantity that was
        // set before: for example, 3 becomes null and is saved.
        val quantity = quantityText!!.text.toString().toIntOrNull()
        if (quantity != origin.listItem.quantity) {
            origin.listItem.quantity = quantity
            app.updateListItem(origin.listItem)
        }
    }
}
