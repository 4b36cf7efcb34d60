/*
 * Pairs a table name with the database that holds it.
 */
package no.telriza.optimalist.common.sql

interface ISQLTable {
    val db: ISQLDatabase
    val name: String
}
