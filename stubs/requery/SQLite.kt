// Stand-in for requery's sqlite-android SQLiteDatabase and SQLiteOpenHelper (the library is not
// served): thin wrappers handing the work on to android.database.sqlite.
package io.requery.android.database.sqlite

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase as FrameworkDatabase
import android.database.sqlite.SQLiteOpenHelper as FrameworkHelper
import java.io.Closeable

/**
 * Every call goes to the device's framework SQLite, whereas requery ships its own SQLite build, so
 * the available SQL features follow the device here.
 */
class SQLiteDatabase internal constructor(internal val db: FrameworkDatabase) : Closeable {
    companion object {
        const val CONFLICT_REPLACE = FrameworkDatabase.CONFLICT_REPLACE
    }

    val isOpen: Boolean get() = db.isOpen

    fun insertWithOnConflict(table: String, nullColumnHack: String?, values: ContentValues, conflictAlgorithm: Int): Long =
        db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm)
    fun insert(table: String, nullColumnHack: String?, values: ContentValues): Long = db.insert(table, nullColumnHack, values)
    fun update(table: String, values: ContentValues, whereClause: String?, whereArgs: Array<String>?): Int =
        db.update(table, values, whereClause, whereArgs)
    fun delete(table: String, whereClause: String?, whereArgs: Array<String>?): Int = db.delete(table, whereClause, whereArgs)
    fun query(
        table: String, columns: Array<String>?, selection: String?, selectionArgs: Array<String>?,
        groupBy: String?, having: String?, orderBy: String?
    ): Cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy)
    fun rawQuery(sql: String, selectionArgs: Array<String>?): Cursor = db.rawQuery(sql, selectionArgs)
    fun execSQL(sql: String) = db.execSQL(sql)
    fun execSQL(sql: String, bindArgs: Array<Any?>) = db.execSQL(sql, bindArgs)
    fun beginTransaction() = db.beginTransaction()
    fun beginTransactionNonExclusive() = db.beginTransactionNonExclusive()
    fun setTransactionSuccessful() = db.setTransactionSuccessful()
    fun endTransaction() = db.endTransaction()
    fun inTransaction() = db.inTransaction()
    override fun close() = db.close()
}

/**
 * factory is ignored here, while requery's helper uses a given cursor factory for the cursors its
 * database creates.
 */
abstract class SQLiteOpenHelper(context: Context, name: String?, @Suppress("UNUSED_PARAMETER") factory: Any?, version: Int) {
    private var wrapper: SQLiteDatabase? = null

    /** One wrapper per framework database object, so callbacks and getters share it while it is open. */
    private fun wrap(db: FrameworkDatabase): SQLiteDatabase = synchronized(this) {
        wrapper?.takeIf { it.db === db } ?: SQLiteDatabase(db).also { wrapper = it }
    }

    private val helper = object : FrameworkHelper(context, name, null, version) {
        override fun onCreate(db: FrameworkDatabase) = this@SQLiteOpenHelper.onCreate(wrap(db))
        override fun onUpgrade(db: FrameworkDatabase, oldVersion: Int, newVersion: Int) =
            this@SQLiteOpenHelper.onUpgrade(wrap(db), oldVersion, newVersion)
    }

    abstract fun onCreate(db: SQLiteDatabase?)
    abstract fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int)

    val writableDatabase: SQLiteDatabase get() = wrap(helper.writableDatabase)
    val readableDatabase: SQLiteDatabase get() = wrap(helper.readableDatabase)

    open fun close() = helper.close()
}
