/*
 * Drives MainActivity by touch and click: the add dialog with its suggestions, taps that check
 * rows, the edit dialog opened by a long press, the menu, and activity rebuilds. Each test changes
 * the list through the App or the screen. It then checks the rows shown and, after a restart, what
 * was stored.
 */
package no.telriza.optimalist.client

import android.app.Activity
import android.content.ContextWrapper
import android.content.DialogInterface
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import no.telriza.optimalist.client.ui.ItemEditDialog
import no.telriza.optimalist.client.ui.additem.ItemAddDialog
import no.telriza.optimalist.client.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

class MainActivityTest : AppTest() {

    /**
     * The dialog is found by its class name as the fragment tag. The result is null while no add
     * dialog is open.
     */
    private fun addDialog(activity: MainActivity) =
        activity.supportFragmentManager.findFragmentByTag(ItemAddDialog::class.java.name) as ItemAddDialog?

    private fun typeDone(activity: MainActivity, text: String) {
        val field = addDialog(activity)!!.requireView().findViewById<EditText>(R.id.addItemText)
        field.setText(text)
        // Sends Done as the keyboard would, so the dialog's ActionDoneListener runs.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle()
    }

    @Test
    fun startShowsStoredListInWareOrder() {
        app.addItemByLabel("bread")
        app.addItemByLabel("2 milk")
        app.addItemByLabel("eggs")
        // Removing the milk item keeps the milk ware. "3 Milk" then reuses that ware under its
        // lowercase label and lands in its old place between bread and eggs.
        app.removeListItem(app.currentList[1])
        app.addItemByLabel("3 Milk")
        restart()
        val activity = launch()
        assertEquals(listOf("bread", "3 milk", "eggs"), rows(activity))
        // A list that is not empty opens no add dialog at start, unlike the next test.
        assertNull(addDialog(activity))
    }

    @Test
    fun emptyListOpensAddDialogWhereDoneAddsTypedItems() {
        val activity = launch()
        typeDone(activity, "3 milk")
        typeDone(activity, "2x eggs")
        // "2x eggs" gives quantity 2 of eggs. "MILK" matches milk, which is already listed, so no
        // third row appears.
        typeDone(activity, "MILK")
        assertEquals(listOf("3 milk", "2 eggs"), rows(activity))
        // Done on an empty field closes the dialog and adds nothing.
        typeDone(activity, "")
        assertEquals(2, app.currentList.size)
        assertNull(addDialog(activity))
    }

    @Test
    fun typingRanksSuggestionsAndTappingOneAddsThatWare() {
        // These wares get no list items, so they appear only as suggestions.
        listOf("oat milk", "bread", "butter", "milk", "bacon", "beans", "buns").forEach { app.db.createWare(it) }
        app.addItemByLabel("bread")
        val activity = launch()
        activity.findViewById<View>(R.id.fab).performClick()
        idle()
        val dialog = addDialog(activity)!!.requireView()
        val field = dialog.findViewById<EditText>(R.id.addItemText)
        val suggestions = dialog.findViewById<RecyclerView>(R.id.addItemList)
        fun shown(): List<TextView> {
            // Without a measure and layout pass the RecyclerView creates no child views to read.
            suggestions.measure(0, 0)
            suggestions.layout(0, 0, 480, 1000)
            return (0 until suggestions.childCount).map { suggestions.getChildAt(it) as TextView }
        }
        field.setText("milk")
        // The ware whose label equals the typed text ranks above the longer label that contains
        // it.
        assertEquals(listOf("milk", "oat milk"), shown().take(2).map { it.text.toString() })
        assertEquals(5, shown().size)
        shown()[0].performClick()
        idle()
        assertEquals(listOf("bread", "milk"), rows(activity))
        assertEquals("", field.text.toString())
        // After a tap the field is cleared and the alternatives are recomputed, so wares now on
        // the list are no longer offered.
        assertFalse(shown().any { it.text == "milk" || it.text == "bread" })
    }

    private fun row(activity: MainActivity, position: Int): View {
        rows(activity)
        return activity.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(position)
    }

    private fun editDialog(activity: MainActivity, position: Int): View {
        idle() // An earlier dialog's dismissal finishes first
        // A down event with no up is a held finger. await keeps idling the looper until the long
        // press has opened the edit dialog and its view exists.
        row(activity, position).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        val dialog = { activity.supportFragmentManager.findFragmentByTag(ItemEditDialog::class.java.name) as ItemEditDialog? }
        await("long press") { dialog()?.view != null }
        return dialog()!!.requireView()
    }

    @Test
    fun tapTogglesCheckAndRemoveCheckedDropsCheckedItemsForGood() {
        listOf("milk", "bread", "eggs").forEach { app.addItemByLabel(it) }
        val activity = launch()
        row(activity, 0).performClick()
        row(activity, 2).performClick()
        row(activity, 0).performClick()
        // Row 0 is tapped twice, so it ends unchecked and only eggs stays checked.
        assertEquals(listOf(false, false, true), app.currentList.map { it.listItem.checked })
        clickMenu(activity, "Remove checked")
        assertEquals(listOf("milk", "bread"), rows(activity))
        restart()
        assertEquals(listOf("milk", "bread"), rows(launch()))
    }

    @Test
    fun editDialogChangesQuantityAndNameAndRemovesItemOrWare() {
        listOf("2 milk", "bread", "eggs", "jam").forEach { app.addItemByLabel(it) }
        val activity = launch()
        editDialog(activity, 0).apply {
            // An empty quantity drops the number. The new name is stored lowercase, so the row
            // shows "oat milk".
            findViewById<EditText>(R.id.editItemQuantityText).setText("")
            findViewById<EditText>(R.id.editItemNameText).setText("Oat milk")
            findViewById<View>(R.id.editItemDoneBtn).performClick()
        }
        editDialog(activity, 1).findViewById<EditText>(R.id.editItemQuantityText).apply {
            setText("4")
            onEditorAction(EditorInfo.IME_ACTION_DONE)
        }
        // Rows are now oat milk, 4 bread, eggs, jam. This removes only the eggs item and keeps its
        // ware. Position 2 is then jam, whose ware is removed after the confirmation.
        editDialog(activity, 2).findViewById<View>(R.id.editItemRemoveBtn).performClick()
        idle()
        editDialog(activity, 2).findViewById<View>(R.id.editItemRemoveWareBtn).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf("oat milk", "4 bread"), rows(activity))
        restart()
        assertEquals(listOf("oat milk", "4 bread"), rows(launch()))
        assertEquals(setOf("oat milk", "bread", "eggs"), app.db.wares.values.map { it.ware.label }.toSet())
    }

    @Test
    fun rotationRebuildsTheOpenDialogsAndAlertsReachTheNewScreen() {
        // Built directly instead of through launch, so that the same controller can recreate the
        // activity.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        screen.recreate()
        idle()
        // The add dialog opened for the empty list is rebuilt as the one fragment, not shown a
        // second time.
        assertEquals(1, screen.get().supportFragmentManager.fragments.size)
        typeDone(screen.get(), "2 milk")
        editDialog(screen.get(), 0)
        screen.recreate()
        idle()
        val edit = (screen.get().supportFragmentManager.findFragmentByTag(ItemEditDialog::class.java.name) as ItemEditDialog).requireView()
        // The rebuilt edit dialog still holds the name of the row it was opened for.
        assertEquals("milk", edit.findViewById<EditText>(R.id.editItemNameText).text.toString())
        edit.findViewById<EditText>(R.id.editItemQuantityText).setText("5")
        edit.findViewById<View>(R.id.editItemDoneBtn).performClick()
        idle()
        assertEquals(listOf("5 milk"), rows(screen.get()))

        // With no server connection, sharing only queues an alert. The loop unwraps the dialog's
        // context to confirm that the alert belongs to the recreated activity, not the destroyed
        // one.
        app.shareList()
        var owner = ShadowDialog.getLatestDialog().context
        while (owner !is Activity) owner = (owner as ContextWrapper).baseContext
        assertSame(screen.get(), owner)
    }
}
