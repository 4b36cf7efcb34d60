/*
 * Collects column-value pairs that are already rendered for SQL, ready for insert or update
 * statements. Each key is the column name in brackets, and each value comes from the column's
 * stringValueOf.
 */
package no.telriza.optimalist.common.sql

class SQLKeyValueList {

    private val _keyValues = ArrayList<Pair<String, String>>()
    val keyValues: List<Pair<String, String>>
        get() = _keyValues

    val keys: List<String>
        get() = keyValues.map { it.first }

    /**
     * Joined with ", ", for example "[list], [quantity]".
     */
    val keysJoined: String
        get() = keys.joinToString()

    val values: List<String>
        get() = keyValues.map { it.second }

    val valuesJoined: String
        get() = values.joinToString()

    // Pair(columnName, value)
    val keyValuesJoined: String
        get() = keyValues.map { "${it.first}=${it.second}" }.joinToString()

    fun <T> put(column: SQLColumn<T>, value: T) : SQLKeyValueList {
        // For example, put(SQLIntColumn("quantity"), 3) stores Pair("[quantity]", "3"), and
        // keyValuesJoined then gives "[quantity]=3".
        _keyValues.add(Pair("[${column.name}]", column.stringValueOf(value)))
        return this
    }

    operator fun <T> invoke(column: SQLColumn<T>, value: T) {
        put(column, value)
    }

}
