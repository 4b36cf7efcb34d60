/*
 * Runs the App against a list server on loopback that keeps its lists in an in-memory database,
 * with a second App on a wrapped context as the other member. Tests wait through await for
 * sign-in, list ids and relayed changes. They then compare item strings and ware order between the
 * two Apps and the server's tables. The After method closes the server and every peer's
 * connection.
 */
package no.telriza.optimalist.client

import android.content.Context
import android.content.ContextWrapper
import no.telriza.optimalist.client.ui.MainActivity
import no.telriza.optimalist.common.msg.GetPopupMessage
import no.telriza.optimalist.common.sql.InMemorySQLDB
import no.telriza.optimalist.common.sql.ListItemTable
import no.telriza.optimalist.common.sql.WareTable
import no.telriza.optimalist.stub.ListServerStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Shared lists, with the list server stand-in on loopback. */
class SharedListTest : AppTest() {

    // A JDBC driver serves only callers of its own class loader: load it in Robolectric's
    init { Class.forName("org.sqlite.JDBC") }
    private val db = InMemorySQLDB(false)
    /**
     * Stays null in tests that never call startServer, so stopServerAndPeers uses a safe call.
     */
    private var server: ListServerStub? = null
    private val peers = mutableListOf<App>()

    /** A second device: its own preferences and database. */
    private class PeerContext(base: Context) : ContextWrapper(base) {
        // Code that asks for the application context still reaches this wrapper and so the peer's
        // renamed files.
        override fun getApplicationContext() = this
        // The prefix keeps the peer's preferences and database files apart from the main App's.
        override fun getSharedPreferences(name: String, mode: Int) = super.getSharedPreferences("peer_$name", mode)
        override fun getDatabasePath(name: String) = super.getDatabasePath("peer_$name")
        override fun deleteDatabase(name: String) = super.deleteDatabase("peer_$name")
    }

    private fun startServer() {
        server = ListServerStub(db).apply { start() }
    }

    @After
    fun stopServerAndPeers() {
        server?.stop()
        peers.forEach { stopConnection(it) }
    }

    private fun connectedActivity(): MainActivity {
        // The server is set before restart because the restarted App connects to the stored server
        // when it is created.
        app.preferences.server.value = "localhost"
        restart()
        await("sign-in") { server!!.isSignedIn(app.preferences.userId.value) }
        return launch()
    }

    private fun sharingPeer(vararg labels: String): App {
        val context = PeerContext(spawner)
        val preferences = RetainedPreferences(context).apply { server.value = "localhost" }
        // Kept in peers so that the After method stops this App's connection too.
        val peer = App(context, preferences).also { peers += it }
        labels.forEach { peer.addItemByLabel(it) }
        await("peer's sign-in") { server!!.isSignedIn(peer.preferences.userId.value) }
        peer.shareList()
        await("peer's list id") { peer.preferences.sharedListId.value != null }
        return peer
    }

    /**
     * Each item becomes "quantity label checked", for example "null cc false" for an item with no
     * quantity.
     */
    private fun items(app: App) = app.currentList.map { "${it.listItem.quantity} ${it.linkedWare.ware.label} ${it.listItem.checked}" }

    /**
     * Walks predecessors back from the end node, then reverses, giving the ware order from first
     * to last.
     */
    private fun wareOrder(app: App) = generateSequence(app.db.endNode) { it.predecessor }.map { it.ware.label }.toList().reversed()

    @Test
    fun shareShowsTheIdAndUploadsTheList() {
        startServer()
        app.addItemByLabel("2 milk")
        app.addItemByLabel("bread")
        val activity = connectedActivity()
        clickMenu(activity, "Share")
        await("list id") { app.preferences.sharedListId.value != null }
        val id = app.preferences.sharedListId.value!!
        await("id popup") { alert() == "List id: \"$id\"" }
        // Read straight from the server's database, not through either App.
        await("upload") { ListItemTable(db).load(id).size == 2 }
        assertEquals(setOf("milk", "bread"), WareTable(db).loadAll(id).values.map { it.ware.label }.toSet())
        assertTrue(menu(activity).contains("Leave list"))
    }

    @Test
    fun shareAndJoinNeedAConnection() {
        val activity = launch()
        clickMenu(activity, "Share")
        // Without a server the refusal comes at once, so no await is needed.
        assertEquals("The list cannot be shared because you are disconnected from the server", alert())
        clickMenu(activity, "Join")
        answerPrompt("abc")
        assertEquals("Cannot join list because you are disconnected from the server", alert())
    }

    @Test
    fun joinTakesTheServersListAndAnUnknownIdIsRefused() {
        startServer()
        val peer = sharingPeer("eggs", "2 milk")
        val activity = connectedActivity()
        clickMenu(activity, "Join")
        answerPrompt("nosuchid")
        await("refusal") { alert() == "There is no list with the id \"nosuchid\"" }
        clickMenu(activity, "Join")
        answerPrompt(peer.preferences.sharedListId.value!!)
        // Joining replaces the App's own list with the peer's items, in the peer's order.
        await("joined list") { rows(activity) == listOf("eggs", "2 milk") }
        clickMenu(activity, "Share")
        assertEquals("List id: \"${peer.preferences.sharedListId.value}\"", alert())
    }

    @Test
    fun changesReachTheOtherMember() {
        startServer()
        val peer = sharingPeer("a", "b", "c", "d")
        val activity = connectedActivity()
        app.joinSharedList(peer.preferences.sharedListId.value!!)
        await("joined list") { items(app) == items(peer) }

        app.addItemByLabel("3 e")
        await("added item") { items(peer) == items(app) }
        app.toggleItemChecked(app.currentList[0])
        app.currentList[1].listItem.quantity = 4
        app.updateListItem(app.currentList[1].listItem)
        app.currentList[2].linkedWare.ware.label = "cc"
        app.updateWare(app.currentList[2].linkedWare.ware)
        await("checked and edited") { items(peer) == items(app) }
        // The third item is c, renamed to cc. It has no quantity and is unchecked.
        assertEquals("null cc false", items(peer)[2])
        // This removes item e but keeps its ware, then removes d together with its ware. Items are
        // a, b, cc, and the ware order is a, b, cc, e.
        app.removeListItem(app.currentList[4])
        app.removeWare(app.currentList[3].linkedWare)
        await("removed") { items(peer) == items(app) && wareOrder(peer) == wareOrder(app) }

        drag(activity, 0, 2)
        // Row a, dragged past cc, gives b, cc, a, e. The hidden ware e stays last.
        assertEquals(listOf("b", "cc", "a", "e"), wareOrder(app))
        await("dragged") { items(peer) == items(app) && wareOrder(peer) == wareOrder(app) }
    }

    @Test
    fun offlineChangesGoAsOneSyncUnlessResetAndLeavingEndsTheRelay() {
        startServer()
        val peer = sharingPeer("a")
        val id = peer.preferences.sharedListId.value!!
        val activity = connectedActivity()
        app.joinSharedList(id)
        await("joined list") { items(app) == items(peer) }

        server!!.stop()
        await("disconnect") { !app.isConnected() }
        app.addItemByLabel("tea")
        // Adding a new ware while offline leaves two messages in the stored buffer.
        assertEquals(2, app.preferences.messageBuffer.value.size)
        startServer()
        // Reconnecting sends the buffer and empties it, after which the peer has tea too.
        await("sync") { app.preferences.messageBuffer.value.isEmpty() && items(peer) == items(app) }

        server!!.stop()
        await("disconnect") { !app.isConnected() }
        app.addItemByLabel("jam")
        // Reset sync drops the buffered jam change. The list from the server then has two items, a
        // and tea.
        clickMenu(activity, "Reset sync")
        assertTrue(app.preferences.messageBuffer.value.isEmpty())
        startServer()
        await("list from the server") { app.isConnected() && items(app).size == 2 }

        clickMenu(activity, "Leave list")
        assertFalse(menu(activity).contains("Leave list"))
        peer.addItemByLabel("rice")
        // The peer's rice reaches the server's table, but the App has left and receives no relay.
        await("peer's item stored") { ListItemTable(db).load(id).size == 3 }
        server!!.broadcast(GetPopupMessage("hello"))
        // The popup still arrives, so the connection is up while the App's list stays at two
        // items.
        await("popup") { alert() == "hello" }
        assertEquals(2, app.currentList.size)
    }

    @Test
    fun changeServerReconnectsThereAndSignsIn() {
        startServer()
        // An id the server does not know, so the sign-in result reports no list and the stored id
        // is cleared.
        app.preferences.sharedListId.value = "gone"
        val activity = launch()
        clickMenu(activity, "Change server")
        // The prompt opens holding the current server, which answerPrompt returns before typing
        // localhost.
        assertEquals("optimalist-server.example", answerPrompt("localhost"))
        await("sign-in result") { app.isConnected() && app.preferences.sharedListId.value == null }
    }
}
