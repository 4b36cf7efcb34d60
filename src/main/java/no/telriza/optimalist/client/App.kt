/*
 * Keeps the client's shopping list in memory in ascending ware-index order, saves it to
 * preferences after each change, and sends local edits to the server while a shared list id is
 * stored. Construction opens the ware database, reloads the saved items, then wires the connection
 * and starts listening. Incoming server messages are dispatched through msgActions to handlers
 * that update db and currentList and then fire the position events, so the UI can redraw single
 * rows. Outgoing messages go through sendOrAddToBuffer, which queues the JSON in preferences while
 * disconnected. onJoinedList sends that queue as one Sync.
 */
package no.telriza.optimalist.client

import android.content.Context
import no.telriza.optimalist.client.sql.AppSQLiteDB
import no.telriza.optimalist.client.ui.ItemMove
import no.telriza.optimalist.common.Common
import no.telriza.optimalist.common.Event
import no.telriza.optimalist.common.LinkedWare
import no.telriza.optimalist.common.ListItem
import no.telriza.optimalist.common.Serializer
import no.telriza.optimalist.common.Signal
import no.telriza.optimalist.common.Ware
import no.telriza.optimalist.common.getExceptionString
import no.telriza.optimalist.common.getTimestampString
import no.telriza.optimalist.common.msg.CreateSharedList
import no.telriza.optimalist.common.msg.GetList
import no.telriza.optimalist.common.msg.GetListId
import no.telriza.optimalist.common.msg.GetPopupMessage
import no.telriza.optimalist.common.msg.GetSignInResult
import no.telriza.optimalist.common.msg.JoinList
import no.telriza.optimalist.common.msg.JoinListResult
import no.telriza.optimalist.common.msg.LeaveList
import no.telriza.optimalist.common.msg.MoveWareBehind
import no.telriza.optimalist.common.msg.MoveWareInFrontOf
import no.telriza.optimalist.common.msg.OptimalistMessage
import no.telriza.optimalist.common.msg.PutListItem
import no.telriza.optimalist.common.msg.PutWare
import no.telriza.optimalist.common.msg.RemoveListItems
import no.telriza.optimalist.common.msg.RemoveWare
import no.telriza.optimalist.common.msg.RequestList
import no.telriza.optimalist.common.msg.SignIn
import no.telriza.optimalist.common.msg.Sync
import java.util.concurrent.ConcurrentLinkedQueue

class App(private val applicationContext: Context, val preferences: RetainedPreferences) {

    companion object {
        const val DB_NAME: String = "optimalist.db"
        /**
         * Kept in the companion, so it is shared by every App in the process and the crash handler
         * is installed at most once.
         */
        private var defaultExceptionHandler: Thread.UncaughtExceptionHandler? = null
    }

    /**
     * A thread-safe queue, so alerts can be added and drained from different threads. Every add in
     * this class is followed by onAlertMessage.
     */
    val alertMessageBuffer: ConcurrentLinkedQueue<AlertMessage> = ConcurrentLinkedQueue()
    private val connection: ConnectionMgr
    val db: WareDatabase
    /**
     * Kept sorted by each item's cached ware index. The Int carried by the item events is a
     * position in this list.
     */
    val currentList = mutableListOf<UIListItem>()

    val onAlertMessage = Signal()
    val onItemAddedAt = Event<Int>()
    val onItemChangedAt = Event<Int>()
    val onItemMoved = Event<ItemMove>()
    val onItemRemovedAt = Event<Int>()
    val onListUpdated = Signal()
    val onReceiveListId = Signal()

    /**
     * The database must exist before stored items can be linked to wares. The message handlers are
     * registered before beginListen, so they are in place before the first message can arrive.
     */
    init {
        initExceptionHandling()
        db = initDB()
        // Saved items whose ware is no longer in the database are skipped. The rest are appended
        // in saved order without sorting, since saveCurrentList stored them already sorted.
        addStoredListItems(preferences.list.value.asIterable())
        connection = ConnectionMgr()
        connection.onConnected += { onConnected() }
        connection.onException += { e ->
            e.printStackTrace()
            pushAlertMessage(AlertMessage("Error", "Internal error. Please try to update the application."))
        }
        initMsgActions()
        connection.beginListen(preferences.server.value)
    }

    fun isConnected() = connection.isConnected()

    /**
     * No duplicate check is made here; addItemByLabel does that. The PutListItem is only sent when
     * a shared list id is set.
     */
    fun addItem(linkedWare: LinkedWare, quantity: Int? = null) {
        val listItem = ListItem(linkedWare.ware.id, quantity, false)
        val index = db.getIndexOfWare(linkedWare)
        val uiListItem = UIListItem(linkedWare, listItem, index)
        val pos = getUIListItemInsertIndex(uiListItem)
        currentList.add(pos, uiListItem)
        onItemAddedAt.invoke(pos)
        sendListItem(listItem)
        saveCurrentList()
    }

    fun addItemByLabel(text: String) {
        val labelAndQuantity = LabelAndQuantity.parse(text)
        val label = labelAndQuantity.label
        val quantityStr = labelAndQuantity.quantity
        // If the parsed quantity text is not a valid Int, toInt throws a NumberFormatException.
        val quantity = quantityStr?.toInt()
        // An unknown label creates a new ware, and that ware is sent before the list item that
        // refers to it.
        val ware = db.findWareByLabel(label) ?: db.createWare(label).also { sendWare(it.ware) }
        // A ware already on the list is not added again, even when a different quantity was typed.
        if (!currentList.any { it.linkedWare == ware })
            addItem(ware, quantity)
    }

    private fun addStoredListItems(listItems: Iterable<ListItem>) {
        listItems.forEach {
            val ware = db.wares[it.wareId] ?: return@forEach
            val index = db.getIndexOfWare(ware)
            val uiListItem = UIListItem(ware, it, index)
            currentList.add(uiListItem)
        }
    }

    private fun clearSharedListId() {
        preferences.sharedListId.value = null
    }

    /**
     * Matches on ware id rather than on object identity and returns the first match, or null when
     * the ware is not listed.
     */
    private fun getCurrentListIndexOf(linkedWare: LinkedWare): Int? {
        currentList.forEachIndexed { i, uiListItem ->
            if (uiListItem.linkedWare.ware.id == linkedWare.ware.id)
                return i
        }
        return null
    }

    /**
     * Returns the first position whose ware index is not smaller, which keeps currentList sorted
     * by ware index. An equal index goes before the existing item. For indexes [1, 3, 5] and a new
     * index 4, this returns 2. The listed items' indexes are read anew, as moves change them.
     */
    private fun getUIListItemInsertIndex(item: UIListItem): Int {
        currentList.forEach { it.index = db.getIndexOfWare(it.linkedWare) }
        var i = 0
        while (i < currentList.size && currentList[i].index < item.index)
            i++
        return i
    }

    /**
     * If WareDatabase throws while loading the existing file, that file is closed, deleted and
     * recreated empty. An exception from the second constructor call is not caught and leaves the
     * App constructor.
     */
    private fun initDB(): WareDatabase {
        val wrapper = AppSQLiteDB.openOrCreate(DB_NAME, applicationContext)
        return try {
            WareDatabase(wrapper)
        } catch (e: Exception) {
            e.printStackTrace()
            wrapper.close()
            applicationContext.deleteDatabase(DB_NAME)
            // The reset alert is shown only when no shared list id is stored. Because this runs
            // during construction, no listener can be attached yet, so the alert waits in
            // alertMessageBuffer.
            if (preferences.sharedListId.value == null)
                pushAlertMessage(AlertMessage(
                    "Local data reset",
                    "The local data could not be loaded. " +
                            "This was probably caused structural changes during an update. " +
                            "The local data has been reset."
                ))
            WareDatabase(AppSQLiteDB.openOrCreate(DB_NAME, applicationContext))
        }
    }

    private fun initExceptionHandling() {
        if (defaultExceptionHandler != null)  // Already initialized
            return

        // When no default handler exists, this returns without installing anything, and the field
        // stays null so a later App tries again.
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler() ?: return
        // Each uncaught throwable is written to crash_<timestamp>.log. The finally block still
        // hands it to the previous handler if writing fails.
        Thread.setDefaultUncaughtExceptionHandler { thread: Thread, throwable: Throwable ->
            try {
                val timestamp = getTimestampString()
                val crashLogFilename = "crash_${timestamp}.log"
                val errorLogContent = getExceptionString(throwable)
                writeFile(applicationContext, crashLogFilename, errorLogContent)
            } finally {
                defaultExceptionHandler!!.uncaughtException(thread, throwable)
            }
        }
    }

    private fun initMsgActions() {
        // add returns the registry, so each message class gets one handler in a single chained
        // expression.
        connection.msgActions
            .add(PutWare::class.java) {
                db.putWare(it.ware)
                onListUpdated()
            }
            .add(RemoveWare::class.java) {
                val ware = db.wares[it.wareId] ?: return@add
                db.removeWare(ware)
            }
            .add(GetListId::class.java) {
                preferences.sharedListId.value = it.id
                onReceiveListId()
                sendWares()
                sendListItems()
            }
            .add(JoinListResult::class.java) {
                if (it.accepted) {
                    preferences.sharedListId.value = it.id
                    onJoinedList()
                } else {
                    preferences.sharedListId.value = null
                    // The !! throws if the server denies a join without giving a reason.
                    alertMessageBuffer.add(AlertMessage("Could not join list", it.deniedReason!!))
                    onAlertMessage()
                }
            }
            .add(GetList::class.java) {
                receiveList(it)
            }
            .add(MoveWareInFrontOf::class.java) {
                // Both wares must exist locally and both must be on the current list, otherwise
                // one of the !! throws. Both positions are read before currentList changes, and
                // the moved item is reinserted at the neighbour's old position.
                val movedWare = db.wares[it.movedWare]!!
                val wareAfter = db.wares[it.wareAfter]!!
                db.dbWareMover.moveWareInFrontOf(movedWare, wareAfter)
                db.moveWareInFrontOf(movedWare, wareAfter)
                val movedItemOldPosition = getCurrentListIndexOf(movedWare)!!
                val movedItemNewPosition = getCurrentListIndexOf(wareAfter)!!
                currentList.add(movedItemNewPosition, currentList.removeAt(movedItemOldPosition))
                onItemMoved(ItemMove(movedItemOldPosition, movedItemNewPosition))
                saveCurrentList()
            }
            .add(MoveWareBehind::class.java) {
                // Same mechanics as MoveWareInFrontOf, but the anchor is the ware the moved ware
                // now follows.
                val movedWare = db.wares[it.movedWare]!!
                val wareBefore = db.wares[it.wareBefore]!!
                db.dbWareMover.moveWareBehind(wareBefore, movedWare)
                db.moveWareBehind(wareBefore, movedWare)
                val movedItemOldPosition = getCurrentListIndexOf(movedWare)!!
                val movedItemNewPosition = getCurrentListIndexOf(wareBefore)!!
                currentList.add(movedItemNewPosition, currentList.removeAt(movedItemOldPosition))
                onItemMoved(ItemMove(movedItemOldPosition, movedItemNewPosition))
                saveCurrentList()
            }
            .add(PutListItem::class.java) {
                // The ware must already be known, for example from an earlier PutWare, or the !!
                // throws.
                val linkedWare = db.wares[it.item.wareId]!!
                val uiItemIndex = getCurrentListIndexOf(linkedWare)
                if (uiItemIndex == null) {
                    val uiItem = UIListItem(
                        linkedWare,
                        it.item,
                        db.getIndexOfWare(linkedWare)
                    )
                    val insertIndex = getUIListItemInsertIndex(uiItem)
                    currentList.add(insertIndex, uiItem)
                    onItemAddedAt(insertIndex)
                    saveCurrentList()
                } else {
                    // An item already on the list is updated in place and keeps its position,
                    // since only quantity and checked change.
                    val uiItem = currentList[uiItemIndex]
                    uiItem.listItem.quantity = it.item.quantity
                    uiItem.listItem.checked = it.item.checked
                    onItemChangedAt(uiItemIndex)
                    saveCurrentList()
                }
            }
            .add(RemoveListItems::class.java) {
                // Unknown wares and wares not on the list are skipped. Each event carries the
                // position at the time of that removal, so later positions already account for
                // earlier ones.
                it.wares.forEach { wareId ->
                    val linkedWare = db.wares[wareId] ?: return@forEach
                    val itemIndex = getCurrentListIndexOf(linkedWare) ?: return@forEach
                    currentList.removeAt(itemIndex)
                    onItemRemovedAt(itemIndex)
                }
                saveCurrentList()
            }
            .add(GetPopupMessage::class.java) {
                pushAlertMessage(AlertMessage("Message from server", it.text))
            }
            .add(GetSignInResult::class.java) {
                onSignedIn(it)
            }
    }

    /**
     * Because of this check, the JoinList is normally sent at once rather than buffered. The
     * answer arrives as JoinListResult.
     */
    fun joinSharedList(id: String) {
        if (!connection.isConnected()) {
            alertMessageBuffer.add(
                AlertMessage("Cannot join list", "Cannot join list because you are disconnected from the server")
            )
            onAlertMessage()
            return
        }
        sendOrAddToBuffer(JoinList(id))
    }

    fun leaveList() {
        if (preferences.sharedListId.value == null)
            return
        // LeaveList is only sent while connected and is never buffered. The id is cleared in any
        // case, so later edits stop being sent.
        if (connection.isConnected())
            sendOrAddToBuffer(LeaveList())
        clearSharedListId()
    }

    fun moveItem(itemMove: ItemMove) {
        // Positions are read after the UI has already moved the item, so newPos holds the moved
        // ware. Its new neighbour is after it when it moved up and before it otherwise.
        // DBWareMover relinks and stores the rows; the same move through db then finds the new
        // last ware and the ware indices.
        val ware = currentList[itemMove.newPos].linkedWare
        if (itemMove.newPos < itemMove.oldPos) {
            val wareAfter = currentList[itemMove.newPos + 1].linkedWare
            db.dbWareMover.moveWareInFrontOf(ware, wareAfter)
            db.moveWareInFrontOf(ware, wareAfter)
            sendIfShared(MoveWareInFrontOf(ware.ware.id, wareAfter.ware.id))
        } else {
            val wareBefore = currentList[itemMove.newPos - 1].linkedWare
            db.dbWareMover.moveWareBehind(wareBefore, ware)
            db.moveWareBehind(wareBefore, ware)
            sendIfShared(MoveWareBehind(wareBefore.ware.id, ware.ware.id))
        }
        saveCurrentList()
    }

    private fun onConnected() {
        // The reply is handled by onSignedIn through the GetSignInResult action.
        sendIfConnected(SignIn(preferences.userId.value, Common.CURRENT_VERSION))
    }

    private fun onJoinedList() {
        // Offline edits go out as one Sync before RequestList, so they reach the server before the
        // list is fetched. The stored buffer is emptied once handed over.
        if (preferences.messageBuffer.value.isNotEmpty()) {
            sendOrAddToBuffer(Sync(preferences.messageBuffer.value.toList()))
            preferences.messageBuffer.value = emptyArray()
        }
        sendOrAddToBuffer(RequestList())
    }

    private fun onSignedIn(msg: GetSignInResult) {
        // The server's answer overrides the local id. Null means this user is in no shared list,
        // so the local id is cleared.
        if (msg.sharedListId == null) {
            clearSharedListId()
            return
        }
        preferences.sharedListId.value = msg.sharedListId
        onJoinedList()
    }

    private fun pushAlertMessage(message: AlertMessage) {
        alertMessageBuffer.add(message)
        onAlertMessage()
    }

    private fun receiveList(msg: GetList) {
        // The local wares are replaced by the server's. Items are inserted in ware-index order,
        // and the !! throws if an item names a ware that was not received.
        db.clear()
        msg.wares.forEach {
            db.putWare(it)
        }
        currentList.clear()
        msg.items.forEach {
            val linkedWare = db.wares[it.wareId]!!
            val index = db.getIndexOfWare(linkedWare)
            val uiListItem = UIListItem(
                linkedWare,
                it,
                index
            )
            currentList.add(
                getUIListItemInsertIndex(uiListItem),
                uiListItem
            )
        }
        // One whole-list signal replaces per-position events, since every item was rebuilt.
        onListUpdated()
        saveCurrentList()
    }

    fun removeCheckedItems() {
        val removedIndexes = mutableListOf<Int>()
        val removedItemIds = mutableListOf<String>()
        // Positions are collected in ascending order and removed in reverse, so a removal never
        // shifts a position still to be removed. For checked items at 1 and 3, 3 goes first, then
        // 1. No per-item removal events are fired.
        currentList.forEachIndexed { i, it ->
            if (it.listItem.checked) {
                removedItemIds.add(it.linkedWare.ware.id)
                removedIndexes.add(i)
            }
        }
        removedIndexes.reversed().forEach { i ->
            currentList.removeAt(i)
        }
        // A RemoveListItems with an empty id list is still sent when nothing was checked.
        sendIfShared(RemoveListItems(removedItemIds))
        saveCurrentList()
    }

    /**
     * Removes every entry equal to uiListItem. i only advances when nothing was removed, because a
     * removal shifts the next entry into position i.
     */
    fun removeListItem(uiListItem: UIListItem) {
        var i = 0
        while (i < currentList.size) {
            if (currentList[i] == uiListItem) {
                currentList.removeAt(i)
                onItemRemovedAt(i)
            } else
                i++
        }
        sendIfShared(RemoveListItems(listOf(uiListItem.listItem.wareId)))
        saveCurrentList()
    }

    /**
     * removeListItem removes the entry from currentList, so i is not advanced after a match. Each
     * match sends its own RemoveListItems.
     */
    private fun removeListItemsOfWare(linkedWare: LinkedWare) {
        var i = 0
        while (i < currentList.size) {
            val listItem = currentList[i]
            if (listItem.linkedWare == linkedWare)
                removeListItem(listItem)
            else
                i++
        }
    }

    fun removeWare(linkedWare: LinkedWare) {
        // The list items are removed, with their events, before the ware leaves the database.
        removeListItemsOfWare(linkedWare)
        db.removeWare(linkedWare)
        sendIfShared(RemoveWare(linkedWare.ware.id))
    }

    fun resetLocal() {
        // Only the buffered unsent messages are discarded; the list and database stay as they are.
        preferences.messageBuffer.value = emptyArray()
    }

    /**
     * Stores the ListItem objects in list order. addStoredListItems reloads them in this order
     * without sorting again.
     */
    private fun saveCurrentList() {
        val listItems = mutableListOf<ListItem>()
        currentList.forEach {
            listItems += it.listItem
        }
        preferences.list.value = listItems.toTypedArray()
    }

    private fun sendIfConnected(msg: OptimalistMessage) {
        // A message sent this way is dropped while disconnected, never buffered.
        if (!connection.isConnected())
            return
        connection.send(Serializer.toJson(msg))
    }

    private fun sendIfShared(msg: OptimalistMessage) {
        // Without a shared list id, list and ware changes stay local and are neither sent nor
        // buffered.
        if (preferences.sharedListId.value == null)
            return
        sendOrAddToBuffer(msg)
    }

    private fun sendListItem(item: ListItem) {
        sendIfShared(PutListItem(item))
    }

    private fun sendListItems() {
        currentList.forEach {
            sendListItem(it.listItem)
        }
    }

    private fun sendOrAddToBuffer(msg: OptimalistMessage) {
        // The same JSON either goes straight to the connection or is appended to the preference
        // buffer that onJoinedList later sends as a Sync.
        val payload = Serializer.toJson(msg)
        if (connection.isConnected()) {
            connection.send(payload)
        } else {
            preferences.pushToMessageBuffer(payload)
        }
    }

    private fun sendWare(ware: Ware) {
        sendIfShared(PutWare(ware))
    }

    private fun sendWares() {
        val wares = mutableListOf<Ware>()

        // The chain is walked backwards from endNode through predecessor and then reversed, so
        // wares go out first to last. For a chain A, B, C, the wares are collected as C, B, A and
        // sent as A, B, C.
        var endNode = db.endNode
        while (endNode != null) {
            wares.add(endNode.ware)
            endNode = endNode.predecessor
        }

        wares.reverse()

        wares.forEach { ware ->
            sendWare(ware)
        }
    }

    /**
     * The new address is saved first. The current connection is stopped and waited on before
     * beginListen starts again with that address.
     */
    fun setServerIp(server: String) {
        preferences.server.value = server
        connection.stop()
        connection.waitForThread()
        connection.beginListen(server)
    }

    fun shareList() {
        if (!connection.isConnected()) {
            alertMessageBuffer.add(
                AlertMessage("Cannot share list", "The list cannot be shared because you are disconnected from the server")
            )
            onAlertMessage()
            return
        }

        // The server's answer arrives as GetListId, which stores the id and uploads the list.
        sendOrAddToBuffer(CreateSharedList())
    }

    fun toggleItemChecked(uiItem: UIListItem) {
        // The ListItem is changed in place, so the same object in currentList is updated. No
        // change event is fired here.
        uiItem.listItem.checked = !uiItem.listItem.checked
        sendListItem(uiItem.listItem)
        saveCurrentList()
    }

    fun updateListItem(listItem: ListItem) {
        // Expects the caller to have changed listItem already. A change event is fired at every
        // position whose item equals it.
        currentList.forEachIndexed { i, uiListItem ->
            if (uiListItem.listItem == listItem)
                onItemChangedAt(i)
        }
        sendListItem(listItem)
        saveCurrentList()
    }

    fun updateWare(ware: Ware) {
        // The list order is not changed here; only change events fire, before the ware is stored
        // and sent if shared.
        currentList.forEachIndexed { i, uiListItem ->
            if (uiListItem.linkedWare.ware == ware)
                onItemChangedAt(i)
        }
        db.putWare(ware)
        sendWare(ware)
    }
}
