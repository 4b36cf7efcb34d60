/*
 * Doubles single quotes inside the quotes, so it's becomes 'it''s'.
 */
package no.telriza.optimalist.common.sql

class SQLStringColumn(name: String) : SQLColumn<String?>("text", name) {
    override fun stringValueOf(data: String?): String {
        return if (data == null) "null" else "'${data.replace("'", "''")}'"
    }
}
