/*
 * Implements ISQLDatabase over Android's SQLiteDatabase, opened writable through a
 * SQLiteOpenHelper either in memory or as a named database. Helper creates and upgrades nothing at
 * version 1, so callers make their own tables through execute and can test for them with
 * tableExists. When debugMode is on, queries are printed to standard output, and inMemory turns it
 * on by default. select hands a cursor-backed iterator to the callback and closes the cursor when
 * the callback returns.
 */
package no.telriza.optimalist.client.sql

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import no.telriza.optimalist.common.sql.IQueryResultRow
import no.telriza.optimalist.common.sql.ISQLDatabase

class AppSQLiteDB private constructor(private val db: SQLiteDatabase, private val debugMode: Boolean = false): ISQLDatabase {

    companion object {

        fun inMemory(context: Context, debugMode: Boolean = true): AppSQLiteDB {
            // A null name makes SQLiteOpenHelper open an in-memory database, which is lost when
            // closed.
            val helper = Helper(null, context)
            return AppSQLiteDB(helper.writableDatabase, debugMode)
        }

        fun openOrCreate(name: String, context: Context): AppSQLiteDB {
            val helper = Helper(name, context)
            return AppSQLiteDB(helper.writableDatabase)
        }

    }

    override fun execute(query: String) {
        printIfDebugging(query)
        db.execSQL(query)
    }

    private fun printIfDebugging(text: String) {
        if (!debugMode) return
        println(text)
    }

    override fun select(query: String, action: (Iterator<IQueryResultRow>) -> Unit) {
        printIfDebugging(query)
        val c = db.rawQuery(query, null)
        action(AppSQLiteQueryResult(c))
        // The iterator and its rows read this cursor, so they must not be used after the action
        // returns.
        c.close()
    }

    override fun tableExists(name: String): Boolean {
        // The table name is bound to the ? placeholder rather than spliced into the SQL text.
        val query = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?"
        printIfDebugging(query)
        val cursor = db.rawQuery(query, arrayOf(name))
        cursor?.let {
            // use closes the cursor; a count above zero means sqlite_master lists the table.
            return cursor.use {
                it.count > 0
            }
        }
        return false
    }

    fun close() {
        db.close()
    }

    class Helper (dbName: String?, context: Context) : SQLiteOpenHelper(context, dbName, null, 1) {

        override fun onCreate(db: SQLiteDatabase) { }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) { }
    }

}
