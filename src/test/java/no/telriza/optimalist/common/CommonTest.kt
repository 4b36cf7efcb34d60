/*
 * Exercises the message and storage classes without Android: MsgActionMap dispatching JSON made by
 * Serializer, and WareTable and ListItemTable on both a SQLite file and the in-memory database.
 * Rows are kept apart by list id.
 */
package no.telriza.optimalist.common

import no.telriza.optimalist.common.msg.LeaveList
import no.telriza.optimalist.common.msg.PutListItem
import no.telriza.optimalist.common.sql.InMemorySQLDB
import no.telriza.optimalist.common.sql.ListItemTable
import no.telriza.optimalist.common.sql.SQLiteDB
import no.telriza.optimalist.common.sql.WareTable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.io.File

/** The common library as the list server uses it. */
class CommonTest {
    // A JDBC driver serves only callers of its own class loader, and Robolectric's tests may have
    // loaded it in theirs first
    init { Class.forName("org.sqlite.JDBC") }

    @Test
    fun messagesRoundTripAndOthersAreRefused() {
        val received = mutableListOf<PutListItem>()
        // Only PutListItem has an action, so every other message must be refused.
        val actions = MsgActionMap().add(PutListItem::class.java) { received += it }
        actions.process(Serializer.toJson(PutListItem(ListItem("milk-abcd", 3, true))))
        val item = received.single().item
        assertEquals(listOf<Any?>("milk-abcd", 3, true), listOf(item.wareId, item.quantity, item.checked))

        // LeaveList serializes fine but has no action here. An ArrayList is not a message, and an
        // unknown class name cannot be loaded.
        assertThrows(Exception::class.java) { actions.process(Serializer.toJson(LeaveList())) }
        assertThrows(IllegalArgumentException::class.java) { actions.process("""{"className":"java.util.ArrayList","data":[]}""") }
        assertThrows(ClassNotFoundException::class.java) { actions.process("""{"className":"no.such.Msg","data":{}}""") }
        // None of the refused messages reached the action.
        assertEquals(1, received.size)
    }

    @Test
    fun waresAndItemsAreStoredLoadedUpdatedAndRemovedPerList() {
        val file = File.createTempFile("lists", ".db").apply { deleteOnExit() }
        // The same checks run on both database classes.
        for (db in listOf(SQLiteDB(file.path), InMemorySQLDB(false))) {
            val wares = WareTable(db)
            // The apostrophe checks that a label with a quote is stored and loaded intact.
            val milk = LinkedWare(Ware("m", "it's milk"))
            val bread = LinkedWare(Ware("b", "bread"), predecessor = milk)
            milk.successor = bread
            wares.insert("L1", milk)
            wares.insert("L1", bread)
            // The same ware id under another list is a separate row, untouched by L1's update and
            // remove.
            wares.insert("L2", LinkedWare(Ware("m", "other")))
            bread.ware.label = "rye"
            wares.update("L1", bread)
            val loaded = wares.loadAll("L1")
            // The successor and predecessor links are rebuilt from the stored rows.
            assertEquals(listOf("it's milk", "rye"), listOf(loaded["m"]!!.ware.label, loaded["m"]!!.successor!!.ware.label))
            assertEquals(loaded["m"], loaded["b"]!!.predecessor)
            wares.remove("L1", "m")
            assertEquals(setOf("b"), wares.loadAll("L1").keys)
            assertEquals("other", wares.loadAll("L2")["m"]!!.ware.label)

            val items = ListItemTable(db)
            items.insert("L1", ListItem("m", null, false))
            items.insert("L2", ListItem("m", 2, false))
            // Replaces the quantity and checked flag of L1's item for ware m, leaving L2's item as
            // it was.
            items.update("L1", ListItem("m", 5, true))
            fun listed(list: String) = items.load(list).map { listOf(it.wareId, it.quantity, it.checked) }
            assertEquals(listOf(listOf("m", 5, true)), listed("L1"))
            assertEquals(listOf(listOf("m", 2, false)), listed("L2"))
            items.removeItemsWithWareId("L1", "m")
            assertEquals(0, listed("L1").size)
            assertEquals(1, listed("L2").size)
        }
    }
}
