/*
 * Wraps a JDBC ResultSet as a Kotlin iterator of rows. hasNext moves the cursor at most once and
 * caches the answer until next consumes it. Each Row reads from whatever row the shared cursor is
 * on, so its values change once the cursor moves again.
 */
package no.telriza.optimalist.common.sql

import java.sql.ResultSet
import java.sql.Timestamp

class SQLiteQueryResult(val resultSet: ResultSet) : Iterator<IQueryResultRow> {

    private var hasMore = false
    /**
     * True while the cursor has not yet been moved for the upcoming row.
     */
    private var doNext = true

    override fun hasNext(): Boolean {
        if (resultSet.isClosed)
            return false
        if (doNext) {
            hasMore = resultSet.next()
            doNext = false
        }
        return hasMore
    }

    override fun next(): IQueryResultRow {
        if (doNext) {
            hasMore = resultSet.next()
        }
        doNext = true
        return Row()
    }

    inner class Row : IQueryResultRow {

        override fun getInt(columnIndex: Int): Int? {
            val value = resultSet.getInt(columnIndex)
            // getInt gives 0 for SQL NULL, so wasNull is what separates a real 0 from a missing
            // value.
            if (resultSet.wasNull()) {
                return null
            }
            return value
        }

        override fun getString(columnIndex: Int): String? {
            val value = resultSet.getString(columnIndex)
            if (resultSet.wasNull()) {
                return null
            }
            return value
        }

        override fun getTimestamp(columnIndex: Int): Timestamp? {
            return resultSet.getTimestamp(columnIndex)
        }

    }

}
