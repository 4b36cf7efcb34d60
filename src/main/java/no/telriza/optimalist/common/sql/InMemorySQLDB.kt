/*
 * Implements ISQLDatabase on one SQLite in-memory JDBC connection. Each call opens its own
 * Statement and closes it afterwards, and the query text is printed first when debugMode is on.
 */
package no.telriza.optimalist.common.sql

import java.sql.Connection
import java.sql.DriverManager
import java.sql.Statement

/**
 * SQL database stored in memory.
 */

class InMemorySQLDB(
    private var debugMode: Boolean = true
) : ISQLDatabase {

    /**
     * An in-memory SQLite database exists only while this connection is open, so close() discards
     * all tables and rows.
     */
    private val connection: Connection = DriverManager.getConnection("jdbc:sqlite::memory:")

    private fun debugLine(line: String) {
        if (!debugMode) return
        println(line)
    }

    override fun execute(query: String) {
        val statement: Statement = connection.createStatement()
        debugLine(query)
        // use closes the statement even when executeUpdate throws.
        statement.use { it.executeUpdate(query) }
    }

    override fun select(query: String, action: (Iterator<IQueryResultRow>) -> Unit) {
        val statement: Statement = connection.createStatement()
        debugLine(query)
        statement.use {
            val set = it.executeQuery(query)
            val resultIterator = SQLiteQueryResult(set)
            // The iterator is only usable inside action, because the result set is closed as soon
            // as action returns.
            action.invoke(resultIterator)
            set.close()
        }
    }

    override fun tableExists(name: String): Boolean {
        return SQLiteDB.tableExists(
            connection,
            name
        )
    }

    fun close() {
        connection.close()
    }

}
