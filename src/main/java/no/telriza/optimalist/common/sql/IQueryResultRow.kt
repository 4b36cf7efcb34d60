package no.telriza.optimalist.common.sql

import java.sql.Timestamp

interface IQueryResultRow {
    /**
     * Each getter returns null for SQL NULL.
     */
    fun getInt(columnIndex: Int): Int?
    fun getString(columnIndex: Int): String?
    fun getTimestamp(columnIndex: Int): Timestamp?
}
