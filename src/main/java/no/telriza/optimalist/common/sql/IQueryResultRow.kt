package no.telriza.optimalist.common.sql

import java.sql.Timestamp

interface IQueryResultRow {
    /**
     * Only getInt may return null; strings and timestamps are non-null.
     */
    fun getInt(columnIndex: Int): Int?
    fun getString(columnIndex: Int): String
    fun getTimestamp(columnIndex: Int): Timestamp
}
