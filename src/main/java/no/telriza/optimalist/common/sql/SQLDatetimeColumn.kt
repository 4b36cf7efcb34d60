/*
 * Quotes a non-null timestamp; a null one becomes the bare word null.
 */
package no.telriza.optimalist.common.sql

import java.sql.Timestamp

class SQLDatetimeColumn(name: String) : SQLColumn<Timestamp?>("datetime", name) {
    override fun stringValueOf(data: Timestamp?): String {
        return data?.let { "'$it'" } ?: data.toString()
    }
}
