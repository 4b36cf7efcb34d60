/*
 * Writes an integer value unquoted, with null as literal null.
 */
package no.telriza.optimalist.common.sql

class SQLIntColumn(name: String) : SQLColumn<Int?>("integer", name) {
    override fun stringValueOf(data: Int?): String {
        return data.toString()
    }
}
