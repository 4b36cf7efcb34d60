/*
 * Runs SQL statements and queries; select passes the result rows to a callback.
 */
package no.telriza.optimalist.common.sql

interface ISQLDatabase {

    fun execute(query: String)

    fun select(query: String, action: (Iterator<IQueryResultRow>) -> Unit)

    fun tableExists(name: String): Boolean

}
