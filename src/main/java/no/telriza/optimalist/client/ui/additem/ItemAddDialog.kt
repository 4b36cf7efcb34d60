package no.telriza.optimalist.client.ui.additem

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText

import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import no.telriza.optimalist.client.AppSpawner
import no.telriza.optimalist.client.R
import no.telriza.optimalist.client.ui.ActionDoneListener

/**
 * A text field for a new item, with the known wares that match it listed below. Done adds the
 * typed text, a tap adds that ware, and Done on an empty field closes the dialog.
 */
class ItemAddDialog : DialogFragment() {

    // Not a constructor argument, as Android rebuilds a shown dialog without any
    private val app get() = (requireActivity().application as AppSpawner).app

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.add_item_dialog, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val text = view.findViewById<EditText>(R.id.addItemText)
        val wareListMgr = ItemAddWareListMgr(requireContext(), app)
        val afterAdd = {
            text.setText("")
            wareListMgr.updateAlternatives()
        }

        view.findViewById<RecyclerView>(R.id.addItemList).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = wareListMgr
        }
        wareListMgr.onItemClicked += { ware ->
            app.addItem(ware)
            afterAdd()
        }
        text.doAfterTextChanged { wareListMgr.input = it.toString() }
        text.setOnEditorActionListener(ActionDoneListener {
            val input = text.text.toString()
            if (input.isBlank()) {
                dismiss()
            } else {
                app.addItemByLabel(input)
                afterAdd()
            }
        })
        text.requestFocus()
        dialog!!.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

        super.onViewCreated(view, savedInstanceState)
    }
}
