/*
 * Maps a class's declared fields onto an SQL table and converts objects in both directions through
 * Gson JSON trees. While the table object is built, initColumns walks the fields once. For each
 * field it produces a column definition for the create statement and registers two lambdas: one
 * copies a JSON value into an SQLKeyValueList, the other copies a result-row value into a
 * JsonObject. Insert and update run the first list over gson.toJsonTree(obj), while selects run
 * the second list over each row and then call gson.fromJson.
 */
package no.telriza.optimalist.common.sql

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.sql.Timestamp

class SQLTable<out T> (
    private val db: ISQLDatabase,
    private val classOfT: Class<T>,
    name: String? = null
) {

    /**
     * Filled by initColumns with every declared field name, including the enclosing-instance
     * reference that it skips when building columns.
     */
    private val columnNames = mutableListOf<String>()
    internal val gson = Gson()
    val name = name ?: classOfT.simpleName

    // How to translate each field of an object into a key-value pair compatible with the SQL database
    private val objToSQL: MutableList<(JsonObject, SQLKeyValueList) -> Unit> = mutableListOf()
    /**
     * Per-column readers that rowToObj runs in column order; each one captures its own 1-based
     * JDBC column index.
     */
    private val rowToJson: MutableList<(IQueryResultRow, JsonObject) -> Unit> = mutableListOf()

    val exists: Boolean get() = db.tableExists(name)

    /**
     * Declared after columnNames and the two lambda lists because initColumns fills them while
     * this initializer runs; placed above them, they would still be null at that point.
     */
    private val creationQuery: String = initColumns().let {
        // For fields name: String and count: Int, this yields "create table [X] ([name] text,
        // [count] integer);".
        val columnDefs = it.joinToString()
        "create table [${this.name}] ($columnDefs);"
    }

    /** Executes the creation query unless a table with this name exists */
    init { if (!exists) create() }

    fun create() {
        db.execute(creationQuery)
    }

    fun deleteRows(vararg conditions: Pair<String, Any?>) {
        var query = "delete from [$name]"
        val whereClause = SQLConditionList.buildWhereClause(*conditions)
        // If no where clause is built, the statement deletes every row in the table.
        if (whereClause != null) query += " $whereClause"
        query += ";"
        db.execute(query)
    }

    private fun initColumns(): List<String> {
        val columnDefs: MutableList<String> = mutableListOf()
        var columnIndex = 1
        for (field in classOfT.declaredFields) {
            val fieldName = field.name
            val fieldType = field.type.simpleName.lowercase()
            columnNames += (fieldName)
            // Skip the reference to an enclosing instance
            if (fieldName == "this\$0") continue
            var sqlType: String

            when (fieldType) {
                "string" -> {
                    sqlType = "text"
                    // Copied so that each lambda keeps this column's index; capturing the var
                    // directly would make the lambda read the counter's final value.
                    val colIndClone = columnIndex
                    rowToJson += { row, json ->
                        val string = row.getString(colIndClone)
                        json.add(fieldName, if (string != null) JsonPrimitive(string) else null)
                    }
                    objToSQL += { json, dataList ->
                        val value = json.get(fieldName).jsonOrNull()?.asString
                        dataList.invoke(SQLStringColumn(fieldName), value)
                    }
                }
                "int", "integer" -> {
                    sqlType = "integer"
                    val colIndClone = columnIndex
                    rowToJson += { row, json ->
                        val int = row.getInt(colIndClone)
                        json.add(fieldName, if (int != null) JsonPrimitive(int) else null)
                    }
                    objToSQL += { json, dataList ->
                        val value = json.get(fieldName).jsonOrNull()?.asInt
                        dataList.invoke(SQLIntColumn(fieldName), value)
                    }
                }
                "timestamp" -> {
                    sqlType = "datetime"
                    val colIndClone = columnIndex
                    rowToJson += { row, json ->
                        val timestamp = row.getTimestamp(colIndClone)
                        json.add(fieldName, if (timestamp != null) gson.toJsonTree(timestamp) else null)
                    }
                    objToSQL += { json, dataList ->
                        val value = json.get(fieldName).jsonOrNull()
                            ?.let { gson.fromJson(it, Timestamp::class.java) }
                        dataList.invoke(SQLDatetimeColumn(fieldName), value)
                    }
                }
                "boolean" -> {
                    // Booleans are stored as 1 or 0. On read, any positive integer becomes true,
                    // so 2 reads back as true, while 0 or a negative value reads as false.
                    sqlType = "integer"
                    val colIndClone = columnIndex
                    rowToJson += { row, json ->
                        val int = row.getInt(colIndClone)
                        json.add(fieldName, if (int != null) JsonPrimitive(int > 0) else null)
                    }
                    objToSQL += { json, dataList ->
                        val value = json.get(fieldName).jsonOrNull()?.asBoolean?.let { if (it) 1 else 0 }
                        dataList.invoke(SQLIntColumn(fieldName), value)
                    }
                }
                else -> throw Exception("Type of member $fieldName not implemented: ${field.type.simpleName}")
            }

            columnDefs += "[$fieldName] $sqlType"
            // Advances only for mapped fields, so the first mapped field reads column 1 and the
            // second reads column 2, matching the order in which the create statement lists them.
            columnIndex++
        }
        return columnDefs
    }

    fun insert(obj: @UnsafeVariance T) {
        val dataList = objToSQLData(obj)
        val query = "insert into [$name] (${dataList.keysJoined}) values (${dataList.valuesJoined});"
        db.execute(query)
    }

    fun objToSQLData(obj: @UnsafeVariance T): SQLKeyValueList {
        // Throws if T does not serialize to a JSON object. Fields that are absent or null in the
        // JSON still reach the list as null values.
        val json = gson.toJsonTree(obj).asJsonObject
        val dataList = SQLKeyValueList()
        objToSQL.forEach {
            it.invoke(json, dataList)
        }

        return dataList
    }

    internal fun rowToObj(row: IQueryResultRow): @UnsafeVariance T {
        val json = JsonObject()
        rowToJson.forEach { updater -> updater.invoke(row, json) }
        // The keys come from the same declaredFields names, so Gson can match them back to T's
        // fields.
        return gson.fromJson(json, classOfT)
    }

    fun selectAll(): List<T> {
        return selectByColumnValues()
    }

    fun selectByColumnValues(vararg conditions: Pair<String, Any?>): List<T> {
        var query = "select * from [$name]"
        val whereClause = SQLConditionList.buildWhereClause(*conditions)
        if (whereClause != null) query += " $whereClause"
        query += ";"

        val objList = mutableListOf<T>()
        // Rows must be copied out inside the callback, because SQLiteDB closes the statement, and
        // with it the result set, as soon as the callback returns.
        db.select(query) { iterator ->
            while (iterator.hasNext()) {
                val row = iterator.next()
                objList += rowToObj(row)
            }
        }
        return objList
    }

    fun updateByColumnValues(obj: @UnsafeVariance T, vararg conditions: Pair<String, Any?>) {

        val dataList = objToSQLData(obj)

        // Every mapped column is set from obj, including null ones; if no where clause is built,
        // every row is overwritten.
        var query = "update [$name] set ${dataList.keyValuesJoined}"
        val whereClause = SQLConditionList.buildWhereClause(*conditions)
        if (whereClause != null) query += " $whereClause"
        query += ";"
        db.execute(query)
    }

    companion object {

        /**
         * Treats a missing key and an explicit JSON null alike, so the field maps to SQL null.
         */
        fun JsonElement?.jsonOrNull(): JsonElement? = if (this == null || this.isJsonNull) null else this

    }

}
