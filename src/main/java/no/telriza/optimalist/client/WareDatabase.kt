/*
 * Mirrors the linked list of wares kept by LocalWareMgr into a SQL table, always under the single
 * list id "table". Construction loads every row, rebuilds the end node and hooks DBWareMover's
 * successor-changed event so that moved wares are written back. Each mutating override first
 * changes the in-memory list and then rewrites the rows of neighbours whose links changed, along
 * with inserting or deleting the ware's own row.
 */
package no.telriza.optimalist.client

import no.telriza.optimalist.common.LinkedWare
import no.telriza.optimalist.common.Ware
import no.telriza.optimalist.common.sql.DBWareMover
import no.telriza.optimalist.common.sql.ISQLDatabase
import no.telriza.optimalist.common.sql.WareTable

class WareDatabase(db: ISQLDatabase): LocalWareMgr() {

    companion object {
        private const val LIST_ID = "table"
    }

    val dbWareMover = DBWareMover()
    private val table = WareTable(db)

    init {
        dbWareMover.wareSuccessorUpdated += { ware -> updateWareInDB(ware) }
        loadFromDb()
    }

    override fun clear() {
        super.clear()
        table.clear(LIST_ID)
    }

    override fun createWare(label: String): LinkedWare {
        val ware = super.createWare(label)
        table.insert(LIST_ID, ware)
        // When the new ware has a predecessor, that row is rewritten so its stored successor link
        // matches.
        ware.predecessor?.let { updateWareInDB(it) }
        return ware
    }

    private fun loadFromDb() {
        val itemMap = table.loadAll(LIST_ID)
        // The base clear is used because this class's clear would also wipe the table rows that
        // were just loaded.
        super.clear()
        wares.putAll(itemMap)
        updateEndNode()
        updateIndices()
    }

    fun putWare(ware: Ware) {
        // For an id that is already present, only the label is copied; its links and position stay
        // the same.
        wares[ware.id]?.let { existingWare ->
            existingWare.ware.label = ware.label
            updateWareInDB(existingWare)
        } ?: run {
            val newWare = LinkedWare(ware)
            // The old end node is read before appendWare, so its row can be rewritten with the new
            // successor link.
            val oldEndNode = endNode
            appendWare(newWare)
            oldEndNode?.let { updateWareInDB(it) }
            table.insert(LIST_ID, newWare)
        }
    }

    override fun removeWare(linkedWare: LinkedWare) {
        // Both neighbours are read before the base removal, so their relinked rows can be
        // rewritten afterward.
        val predecessor = linkedWare.predecessor
        val successor = linkedWare.successor
        super.removeWare(linkedWare)
        predecessor?.let { updateWareInDB(it) }
        successor?.let { updateWareInDB(it) }
        table.remove(LIST_ID, linkedWare.ware.id)
    }

    // Starts from any ware and follows successors to the last one
    private fun updateEndNode() {
        endNode = wares.entries.firstOrNull()?.value
        if (endNode == null) return
        // The walk stops only if the stored successor chain has no cycle.
        while(endNode!!.successor != null) {
            endNode = endNode!!.successor
        }
    }

    private fun updateWareInDB(linkedWare: LinkedWare) {
        table.update(LIST_ID, linkedWare)
    }
}
