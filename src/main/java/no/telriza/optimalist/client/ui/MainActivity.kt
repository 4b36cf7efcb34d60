/*
 * Shows the app's current list in a RecyclerView: app events become adapter notifications, and
 * taps, drags and menu choices become calls on the app object. onCreate wires the list, toolbar,
 * add button and event listeners, then shows pending alerts or opens the add dialog, and creates
 * the Updater last. Each listener attached through observe also records its own removal, and
 * onDestroy runs all of them because the app outlives the activity. The toolbar's menu button
 * opens a popup that is built anew on each tap, and its entries depend on whether a shared list id
 * is set and on the connection state.
 */
package no.telriza.optimalist.client.ui

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import no.telriza.optimalist.client.AlertMessage
import no.telriza.optimalist.client.App
import no.telriza.optimalist.client.AppSpawner
import no.telriza.optimalist.client.R
import no.telriza.optimalist.client.Updater
import no.telriza.optimalist.client.ui.additem.ItemAddDialog
import no.telriza.optimalist.common.Event
import no.telriza.optimalist.common.Signal

class MainActivity : AppCompatActivity() {
    /**
     * These getters look up their target on every access, so the views and adapter can only be
     * used after setContentView and initList have run in onCreate.
     */
    private val app get() = (application as AppSpawner).app
    private val recyclerView get() = findViewById<RecyclerView>(R.id.recyclerView)
    private val rvAdapter get() = recyclerView.adapter as MainListViewMgr
    private val toolbar get() = findViewById<Toolbar>(R.id.toolbar)

    private var _updater: Updater? = null
    /**
     * Throws until onCreate assigns _updater as its last step, so nothing earlier in onCreate may
     * read it; the menu and permission callbacks run later.
     */
    private val updater get() = _updater!!

    /** Takes this activity's listeners off the app again, which outlives it */
    private val stopObserving = mutableListOf<() -> Unit>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)
        // Must come before observeEvents, because the event listeners cast the adapter that
        // initList installs.
        initList()
        setSupportActionBar(toolbar)
        findViewById<View>(R.id.fab).setOnClickListener { addItem() }
        observeEvents()
        showAlertsOrAddItem()
        _updater = Updater(this)
    }

    override fun onDestroy() {
        stopObserving.forEach { it() }
        super.onDestroy()
    }

    private fun showAlertsOrAddItem() {
        // The add dialog opens on its own only when there are no pending alerts and the list is
        // empty, and not again when a recreated activity has it back already.
        if (app.alertMessageBuffer.isEmpty() && app.currentList.isEmpty() &&
            supportFragmentManager.findFragmentByTag(ItemAddDialog::class.java.name) == null)
            addItem() else showAlertMessages()
    }

    /**
     * The removal closure captures the same listener instance, so `-=` takes off exactly the
     * lambda that was added.
     */
    private fun <T> observe(event: Event<T>, listener: (T) -> Unit) {
        event += listener
        stopObserving += { event -= listener }
    }

    private fun observe(signal: Signal, listener: () -> Unit) {
        signal += listener
        stopObserving += { signal -= listener }
    }

    private fun observeEvents() {
        // runOnUiThread posts each notification to the UI thread, so the adapter is only touched
        // there, whichever thread raises the event.
        observe(app.onItemAddedAt) { i -> runOnUiThread { rvAdapter.notifyItemInserted(i) } }
        observe(app.onItemRemovedAt) { i -> runOnUiThread { rvAdapter.notifyItemRemoved(i) } }
        observe(app.onItemMoved) { e -> runOnUiThread { rvAdapter.notifyItemMoved(e.oldPos, e.newPos) } }
        observe(app.onItemChangedAt) { i -> runOnUiThread { rvAdapter.notifyItemChanged(i) } }
        observe(app.onAlertMessage) { runOnUiThread { showAlertMessages() }  }
        observe(app.onListUpdated) { runOnUiThread { rvAdapter.notifyDataSetChanged() }  }
        observe(app.onReceiveListId) { runOnUiThread { showSharedListId() } }
    }

    private fun addItem() {
        ItemAddDialog().show(supportFragmentManager, ItemAddDialog::class.java.name)
    }

    private fun editItemAt(pos: Int) {
        // pos comes from the adapter, which is built on this same app.currentList, so an adapter
        // position indexes the list directly.
        val item = app.currentList[pos]
        ItemEditDialog(item).show(supportFragmentManager, ItemEditDialog::class.java.name)
    }

    private fun initList() {
        // ItemMoveMgr and the adapter share app.currentList. Intermediate drag steps go to
        // itemMoveMgr.updatePosition, and its itemMoved event is what hands a move to
        // app.moveItem.
        val itemMoveMgr = ItemMoveMgr(app.currentList)
        itemMoveMgr.itemMoved += { e ->
            app.moveItem(e)
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = MainListViewMgr(this, app.currentList)
        recyclerView.setOnTouchListener { v, event ->
            v.performClick()
            // Returns false so the RecyclerView still handles the touch. ACTION_UP only tells
            // itemMoveMgr that a dragged item may have been released.
            if (event.action == MotionEvent.ACTION_UP) itemMoveMgr.checkItemRelease()
            false
        }

        val listEventMgr = ListEventMgr()
        // Each drag step updates itemMoveMgr and animates the row, but the app is only told
        // through itemMoveMgr.itemMoved.
        listEventMgr.onMoveItem += { e ->
            itemMoveMgr.updatePosition(e)
            rvAdapter.notifyItemMoved(e.oldPos, e.newPos)
        }
        listEventMgr.attachTo(recyclerView)
        rvAdapter.onDrag += { holder -> listEventMgr.startDrag(holder) }
        // The click position indexes the shared list; after the toggle only that row is redrawn.
        rvAdapter.onClick += { i ->
            app.toggleItemChecked(app.currentList[i])
            rvAdapter.notifyItemChanged(i)
        }
        rvAdapter.onLongPress += { i -> editItemAt(i) }
    }

    private fun joinList() =
        promptUserInput("Join list", "", "Request") { listId ->
            app.joinSharedList(listId)
        }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.toolbar, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.openMainMenuBtn -> {
                // Looks up the menu item's view by its id so the popup is anchored at the toolbar
                // button.
                showMainMenu(findViewById(item.itemId))
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grantResults (a cancelled request) yields null here, so no update starts.
        if (requestCode == Updater.REQUEST_WRITE_EXTERNAL_STORAGE &&
            grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
            // Second way into an update, after the permission request that validatePermission may
            // start from the menu.
            updater.doUpdate(app.preferences.server.value)
    }

    private fun promptUserInput(
        title: String, prefillText: String,
        positiveButtonText: String,
        onConfirm: (String) -> Unit
    ) = UserInputDialog.show(this, title, prefillText, positiveButtonText, onConfirm)

    private fun removeChecked() {
        app.removeCheckedItems()
        // Removal can take out rows at any positions, so the whole list is redrawn.
        rvAdapter.notifyDataSetChanged()
    }

    private fun setServerUrl() =
        promptUserInput("Change server", app.preferences.server.value, "Save") { url ->
            app.setServerIp(url)
        }

    private fun showAlertMessages() {
        // Drains the buffer completely. AlertDialog.show does not block, so with three queued
        // messages all three dialogs open at once, and the last one removed ends up on top.
        while (app.alertMessageBuffer.isNotEmpty())
            showAlertPopup(app.alertMessageBuffer.remove())
    }

    private fun showAlertPopup(alertMessage: AlertMessage) {
        AlertDialog.Builder(this)
            .setTitle(alertMessage.title)
            .setPositiveButton("Ok", null)
            .setMessage(alertMessage.message)
            .show()
    }

    private fun showMainMenu(view: View) {
        // Computed before the popup is built, so the label reflects the update state at the moment
        // of the tap.
        val uText = if (updater.inProgress) "Update (in progress)" else "Update"
        PopupMenuWrapper(this, view).run {
            add("Remove checked") { removeChecked() }
            // A set sharedListId means this device is on a shared list. Sharing then only shows
            // the id again, and "Reset sync" is offered only while disconnected. Without an id,
            // Share asks the app to create a shared list.
            if (app.preferences.sharedListId.value != null) {
                add("Share") { showSharedListId() }
                add("Leave list") { app.leaveList() }
                if (!app.isConnected())
                    add("Reset sync") { app.resetLocal() }
            } else {
                add("Share") { app.shareList() }
                add("Join") { joinList() }
            }
            add("Change server") { setServerUrl() }
            // The flag is !updater.inProgress, so it is false exactly while the label reads
            // "Update (in progress)".
            add(!updater.inProgress, uText) {
                // If this returns false, the update can still start from
                // onRequestPermissionsResult once the permission is granted.
                if (updater.validatePermission(this@MainActivity))
                    updater.doUpdate(app.preferences.server.value)
            }
            show()
        }
    }

    /**
     * Also used for onReceiveListId and quotes the id as stored in preferences.
     */
    private fun showSharedListId() = showAlertPopup(AlertMessage("Share list", "List id: \"${app.preferences.sharedListId.value}\""))
}
