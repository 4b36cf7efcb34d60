/*
 * Stores each list's wares as rows of the "ware" table, keyed by list and ware id. The linked
 * order is kept by giving each row a next column with its successor's id. insert, update and
 * remove touch single rows filtered by list and id, and loadAll rebuilds the in-memory chain from
 * a list's rows.
 */
package no.telriza.optimalist.common.sql

import no.telriza.optimalist.common.LinkedWare

class WareTable(db: ISQLDatabase) {

    class Ware(val list: String, val id: String, val label: String, val next: String?)

    private val sqlTable = SQLTable(db, Ware::class.java, "ware")

    fun clear(listId: String) {
        sqlTable.deleteRows(listIdCondition(listId))
    }

    fun insert(listId: String, ware: LinkedWare) {
        sqlTable.insert(toDBWare(listId, ware))
    }

    private fun listIdCondition(listId: String) = ("list" to listId)

    fun loadAll(listId: String): MutableMap<String, LinkedWare> {
        val rows = sqlTable.selectByColumnValues(listIdCondition(listId))
        val wares = mutableMapOf<String, LinkedWare>()
        // The first pass creates every node, so the second pass can look up any successor by id
        // whatever order the rows arrive in.
        for (row in rows) {
            val linkedWare = LinkedWare(no.telriza.optimalist.common.Ware(row.id, row.label))
            wares[row.id] = linkedWare
        }
        for (row in rows) {
            val linkedWare = wares[row.id]!!
            if (row.next != null) {
                // Throws if a row names a next id that has no row in the same list.
                val successor = wares[row.next]!!
                linkedWare.successor = successor
                successor.predecessor = linkedWare
            }
        }
        return wares
    }

    fun remove(listId: String, wareId: String) {
        sqlTable.deleteRows(listIdCondition(listId), wareIdCondition(wareId))
    }

    fun toDBWare(listId: String, linkedWare: LinkedWare): Ware = Ware(
        list = listId,
        id = linkedWare.ware.id,
        label = linkedWare.ware.label,
        next = linkedWare.successor?.ware?.id
    )

    fun update(listId: String, linkedWare: LinkedWare) {
        val dbWare = toDBWare(listId, linkedWare)
        sqlTable.updateByColumnValues(dbWare, listIdCondition(listId), wareIdCondition(linkedWare.ware.id))
    }

    private fun wareIdCondition(wareId: String) = ("id" to wareId)

}
