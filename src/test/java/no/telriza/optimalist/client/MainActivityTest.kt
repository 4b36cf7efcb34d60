package no.telriza.optimalist.client

import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import no.telriza.optimalist.client.ui.additem.ItemAddDialog
import no.telriza.optimalist.client.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MainActivityTest : AppTest() {

    private fun addDialog(activity: MainActivity) =
        activity.supportFragmentManager.findFragmentByTag(ItemAddDialog::class.java.name) as ItemAddDialog?

    private fun typeDone(activity: MainActivity, text: String) {
        val field = addDialog(activity)!!.requireView().findViewById<EditText>(R.id.addItemText)
        field.setText(text)
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle()
    }

    @Test
    fun startShowsStoredListInWareOrder() {
        app.addItemByLabel("bread")
        app.addItemByLabel("2 milk")
        app.addItemByLabel("eggs")
        app.removeListItem(app.currentList[1])
        app.addItemByLabel("3 Milk")
        restart()
        val activity = launch()
        assertEquals(listOf("bread", "3 milk", "eggs"), rows(activity))
        assertNull(addDialog(activity))
    }

    @Test
    fun emptyListOpensAddDialogWhereDoneAddsTypedItems() {
        val activity = launch()
        typeDone(activity, "3 milk")
        typeDone(activity, "2x eggs")
        assertEquals(listOf("3 milk", "2 eggs"), rows(activity))
        typeDone(activity, "")
        assertEquals(2, app.currentList.size)
        assertNull(addDialog(activity))
    }

    @Test
    fun tappingSuggestionAddsThatWare() {
        app.addItemByLabel("milk")
        app.addItemByLabel("bread")
        app.removeListItem(app.currentList[0])
        val activity = launch()
        activity.findViewById<android.view.View>(R.id.fab).performClick()
        idle()
        val suggestions = addDialog(activity)!!.requireView().findViewById<RecyclerView>(R.id.addItemList)
        suggestions.measure(0, 0)
        suggestions.layout(0, 0, 480, 1000)
        assertEquals(1, suggestions.childCount)
        suggestions.getChildAt(0).performClick()
        idle()
        assertEquals(listOf("milk", "bread"), rows(activity))
    }
}
