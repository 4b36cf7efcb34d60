package no.telriza.optimalist.common.sql

/**
 * A column representation suitable for adding to a [SQLTable].
 *
 * @param sqlDataType A SQL data type, such as text, null, integer, real, blob.
 */
abstract class SQLColumn<T>(
    val sqlDataType: String,
    val name: String
) {
    /**
     * Renders with toString; subclasses add quoting or null handling.
     */
    open fun stringValueOf(data: T): String {
        return data.toString()
    }
}
