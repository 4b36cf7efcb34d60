/*
 * Stores the items of shopping lists in a "listitem" SQLTable. Each row is a DBListItem that adds
 * a list id to the item's fields. Rows are selected, updated and deleted by matching column-value
 * pairs on the list column and, where needed, the ware column.
 */
package no.telriza.optimalist.common.sql

import no.telriza.optimalist.common.ListItem

class ListItemTable(db: ISQLDatabase) {

    private val table = SQLTable(
        db,
        DBListItem::class.java,
        "listitem"
    )

    fun insert(listId: String, item: ListItem) {
        table.insert(itemToDBItem(listId, item))
    }

    private fun itemToDBItem(
        listId: String,
        item: ListItem
    ) : DBListItem {
        return DBListItem(
            listId,
            item.wareId,
            item.quantity,
            item.checked
        )
    }

    /**
     * "list" must match the DBListItem property of the same name, which stores the list id.
     */
    private fun listIdCondition(listId: String): Pair<String, String> {
        return Pair("list", listId)
    }

    fun load(listId: String): List<ListItem> {
        val items = ArrayList<ListItem>()
        // Only rows whose list column equals listId are returned, and each is mapped back to a
        // ListItem without the list id.
        for (listItem in table.selectByColumnValues(listIdCondition(listId))) {
            items.add(ListItem(
                listItem.ware,
                listItem.quantity,
                listItem.checked
            ))
        }
        return items
    }

    fun removeItemsWithWareId(listId: String, wareId: String) {
        // Every row matching both the list and the ware is removed, including duplicates.
        table.deleteRows(listIdCondition(listId), wareIdCondition(wareId))
    }

    fun update(listId: String, item: ListItem) {
        // Rows are found by list and ware id, so every row for that ware in the list receives the
        // new quantity and checked state.
        table.updateByColumnValues(
            itemToDBItem(listId, item),
            listIdCondition(listId),
            wareIdCondition(item.wareId)
        )
    }

    private fun wareIdCondition(wareId: String): Pair<String, String> {
        return Pair("ware", wareId)
    }

    /**
     * A null quantity is stored as SQL NULL.
     */
    class DBListItem(
        val list: String,
        val ware: String,
        val quantity: Int?,
        val checked: Boolean
    )

}
