/*
 * Adapts an Android Cursor to Iterator<IQueryResultRow>. hasNext moves the cursor at most once and
 * caches the answer until next consumes it, so repeated hasNext calls skip no rows. Called without
 * a preceding hasNext, next moves the cursor itself. Each Row reads the cursor's current position,
 * so it is valid only until the iterator moves on.
 */
package no.telriza.optimalist.client.sql

import android.database.Cursor

import java.sql.Timestamp

import no.telriza.optimalist.common.sql.IQueryResultRow

class AppSQLiteQueryResult(val cursor: Cursor): Iterator<IQueryResultRow> {

    private var hasRows = false
    private var readyForNext = true

    override fun hasNext(): Boolean {
        if (readyForNext) {
            hasRows = cursor.moveToNext()
            readyForNext = false
        }
        return hasRows
    }

    override fun next(): Row {
        if (readyForNext) hasRows = cursor.moveToNext()
        readyForNext = true
        return Row()
    }

    // Column indices are 1-based
    inner class Row: IQueryResultRow {

        override fun getString(columnIndex: Int): String? {
            // Example: columnIndex 1 reads cursor column 0, and a SQL NULL gives null rather than
            // an empty value.
            return if (cursor.isNull(columnIndex - 1)) null else cursor.getString(columnIndex - 1)
        }

        override fun getInt(columnIndex: Int): Int? {
            return if (cursor.isNull(columnIndex - 1)) null else cursor.getInt(columnIndex - 1)
        }

        override fun getTimestamp(columnIndex: Int): Timestamp? {
            if (cursor.isNull(columnIndex - 1)) return null
            val text = cursor.getString(columnIndex - 1) ?: return null
            // Timestamp.valueOf needs the form yyyy-mm-dd hh:mm:ss with optional fractional
            // seconds and throws IllegalArgumentException for any other text.
            return Timestamp.valueOf(text)
        }

    }

}
