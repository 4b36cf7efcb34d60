/*
 * Opens one SQLite connection through JDBC to the named file and serves every ISQLDatabase call on
 * it. Each execute or select creates a fresh Statement and closes it when done.
 */
package no.telriza.optimalist.common.sql

import java.sql.Connection
import java.sql.DatabaseMetaData
import java.sql.DriverManager
import java.sql.SQLException
import java.sql.Statement

class SQLiteDB @Throws(SQLException::class) constructor(dbName: String): ISQLDatabase {

    private val connection: Connection

    companion object {
        fun tableExists(connection: Connection, tableName: String): Boolean {
            val meta: DatabaseMetaData = connection.metaData
            // Null catalog, schema and types place no limit on where to search. The name is used
            // as a pattern, and any returned row counts as the table existing.
            val resultSet = meta.getTables(null, null, tableName, null)
            val exists = resultSet.next()
            resultSet.close()
            return exists
        }
    }

    init {
        println("Opening database file: $dbName")
        connection = DriverManager.getConnection("jdbc:sqlite:$dbName")
    }

    override fun execute(query: String) {
        val statement: Statement = connection.createStatement()
        statement.use { it.executeUpdate(query) }
    }

    override fun select(query: String, action: (Iterator<IQueryResultRow>) -> Unit) {
        val statement: Statement = connection.createStatement()
        // The result set lives only while action runs; closing the Statement also closes it, so
        // the iterator must not be kept after action returns.
        statement.use { action(SQLiteQueryResult(it.executeQuery(query))) }
    }

    override fun tableExists(name: String): Boolean {
        return tableExists(connection, name)
    }

}
