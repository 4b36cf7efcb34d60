// Stand-in for the Optimalist list server, which is not in this repository. It listens on
// loopback, on Common.PORT, speaks the protocol that the client's code implies (one Serializer
// message a line) and keeps each shared list with the project's own common classes: the ware
// order in a WareMgr moved through DBWareMover, rows in WareTable and ListItemTable keyed by the
// list id. A line typed on its standard input goes to every connected app as a popup.
// Start it: see README.md.
package no.telriza.optimalist.stub

import no.telriza.optimalist.common.Common
import no.telriza.optimalist.common.LinkedWare
import no.telriza.optimalist.common.MsgActionMap
import no.telriza.optimalist.common.Serializer
import no.telriza.optimalist.common.Ware
import no.telriza.optimalist.common.WareMgr
import no.telriza.optimalist.common.getRandomString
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
import no.telriza.optimalist.common.sql.DBWareMover
import no.telriza.optimalist.common.sql.ISQLDatabase
import no.telriza.optimalist.common.sql.InMemorySQLDB
import no.telriza.optimalist.common.sql.ListItemTable
import no.telriza.optimalist.common.sql.SQLTable
import no.telriza.optimalist.common.sql.SQLiteDB
import no.telriza.optimalist.common.sql.WareTable
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class ListServerStub(db: ISQLDatabase) {

    class SharedList(val id: String)
    class Member(val list: String, val user: String)

    private val listTable = SQLTable(db, SharedList::class.java, "sharedlist")
    private val memberTable = SQLTable(db, Member::class.java, "member")
    private val wareTable = WareTable(db)
    private val itemTable = ListItemTable(db)
    private val wareOrders = mutableMapOf<String, WareOrder>()
    private val clients = CopyOnWriteArrayList<Client>()
    private val serverSocket = ServerSocket(Common.PORT, 50, InetAddress.getLoopbackAddress())

    /** The linked ware order of one list, loaded from its rows; moves are stored by DBWareMover. */
    private inner class WareOrder(val listId: String) : WareMgr() {
        val mover = DBWareMover()

        init {
            mover.wareSuccessorUpdated += { wareTable.update(listId, it) }
            wares.putAll(wareTable.loadAll(listId))
            endNode = wares.values.firstOrNull()?.let { first -> generateSequence(first) { it.successor }.last() }
        }

        fun inOrder() = generateSequence(endNode) { it.predecessor }.map { it.ware }.toList().reversed()

        fun put(ware: Ware) {
            val existing = wares[ware.id]
            if (existing != null) {
                existing.ware.label = ware.label
                wareTable.update(listId, existing)
                return
            }
            val oldEnd = endNode
            val linkedWare = LinkedWare(ware)
            appendWare(linkedWare)
            wareTable.insert(listId, linkedWare)
            oldEnd?.let { wareTable.update(listId, it) }
        }

        fun remove(wareId: String) {
            val linkedWare = wares[wareId] ?: return
            val neighbours = listOfNotNull(linkedWare.predecessor, linkedWare.successor)
            removeWare(linkedWare)
            neighbours.forEach { wareTable.update(listId, it) }
            wareTable.remove(listId, wareId)
            itemTable.removeItemsWithWareId(listId, wareId)
        }
    }

    fun start() = thread(name = "list-server") {
        while (true) {
            val socket = try { serverSocket.accept() } catch (e: IOException) { break }
            // A connection accepted while stop runs is closed with the others
            synchronized(clients) {
                if (serverSocket.isClosed) socket.close() else Client(socket).also { clients += it }.start()
            }
        }
    }

    fun stop() = synchronized(clients) {
        serverSocket.close()
        clients.forEach { it.socket.close() }
    }

    fun broadcast(msg: OptimalistMessage) = clients.forEach { it.send(msg) }

    fun isSignedIn(userId: String) = clients.any { it.userId == userId }

    private fun listIdOf(userId: String?) =
        memberTable.selectByColumnValues("user" to userId).firstOrNull()?.list

    private fun wareOrder(listId: String) = wareOrders.getOrPut(listId) { WareOrder(listId) }

    private fun join(userId: String, listId: String) {
        memberTable.deleteRows("user" to userId)
        memberTable.insert(Member(listId, userId))
    }

    private inner class Client(val socket: Socket) : Thread() {
        var userId: String? = null
        private var line = ""
        private val writer = PrintWriter(OutputStreamWriter(socket.getOutputStream(), Common.CHARSET), true)

        private val actions = MsgActionMap()
            .add(SignIn::class.java) {
                userId = it.userId
                send(GetSignInResult(listIdOf(it.userId)))
            }
            .add(CreateSharedList::class.java) {
                val id = getRandomString(8)
                listTable.insert(SharedList(id))
                join(userId!!, id)
                send(GetListId(id))
            }
            .add(JoinList::class.java) {
                if (listTable.selectByColumnValues("id" to it.id).isEmpty()) {
                    send(JoinListResult(it.id, false, "There is no list with the id \"${it.id}\""))
                } else {
                    join(userId!!, it.id)
                    send(JoinListResult(it.id, true, null))
                }
            }
            .add(RequestList::class.java) {
                val listId = listIdOf(userId) ?: return@add
                send(GetList(wareOrder(listId).inOrder(), itemTable.load(listId)))
            }
            .add(LeaveList::class.java) { memberTable.deleteRows("user" to userId) }
            .add(Sync::class.java) { sync -> sync.messages.forEach { handle(it) } }
            .add(PutWare::class.java) { change { listId -> wareOrder(listId).put(it.ware) } }
            .add(RemoveWare::class.java) { change { listId -> wareOrder(listId).remove(it.wareId) } }
            .add(PutListItem::class.java) {
                change { listId ->
                    if (itemTable.load(listId).any { item -> item.wareId == it.item.wareId })
                        itemTable.update(listId, it.item)
                    else
                        itemTable.insert(listId, it.item)
                }
            }
            .add(RemoveListItems::class.java) {
                change { listId -> it.wares.forEach { wareId -> itemTable.removeItemsWithWareId(listId, wareId) } }
            }
            .add(MoveWareInFrontOf::class.java) {
                change { listId ->
                    val order = wareOrder(listId)
                    val moved = order.wares[it.movedWare]!!
                    val after = order.wares[it.wareAfter]!!
                    order.mover.moveWareInFrontOf(moved, after)
                    order.moveWareInFrontOf(moved, after)
                }
            }
            .add(MoveWareBehind::class.java) {
                change { listId ->
                    val order = wareOrder(listId)
                    val before = order.wares[it.wareBefore]!!
                    val moved = order.wares[it.movedWare]!!
                    order.mover.moveWareBehind(before, moved)
                    order.moveWareBehind(before, moved)
                }
            }

        fun send(msg: OptimalistMessage) = synchronized(writer) { writer.println(Serializer.toJson(msg)) }

        /** Applies a change to the sender's list and relays it unchanged to the list's other members. */
        private fun change(apply: (String) -> Unit) {
            val listId = listIdOf(userId) ?: return
            apply(listId)
            val relayed = line
            clients.filter { it !== this && it.userId != null && listIdOf(it.userId) == listId }
                .forEach { synchronized(it.writer) { it.writer.println(relayed) } }
        }

        private fun handle(message: String) {
            line = message
            try {
                synchronized(this@ListServerStub) { actions.process(message) }
            } catch (e: Exception) {
                System.err.println("Message refused: $message ($e)")
            }
        }

        override fun run() {
            try {
                val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Common.CHARSET))
                while (true) handle(reader.readLine() ?: break)
            } catch (e: IOException) {
                // Connection closed
            } finally {
                clients.remove(this)
                socket.close()
            }
        }
    }
}

/** Arguments: an optional database file; without it the lists are kept in memory. */
fun main(args: Array<String>) {
    val server = ListServerStub(if (args.isNotEmpty()) SQLiteDB(args[0]) else InMemorySQLDB(false))
    server.start()
    println("List server stand-in on port ${Common.PORT}. A line typed here goes to every app as a popup.")
    generateSequence(::readLine).forEach { server.broadcast(GetPopupMessage(it)) }
}
