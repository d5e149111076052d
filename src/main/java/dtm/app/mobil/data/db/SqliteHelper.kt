/*
 * Keeps one shared SQLite helper and writable database for a file with a single table keyed by
 * column a. init stores a context; getInstance builds the helper lazily and getDataBase opens or
 * reopens its database, both under the companion lock, while reInit replaces both at once. An
 * upgrade drops and recreates the table, clears a private preference file and starts
 * DataSyncWorkerSqlite. getTotalData and dbIsNotEmpty count rows.
 */
package dtm.app.mobil.data.db

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteReadOnlyDatabaseException
import dtm.app.mobil.worker.DataSyncWorkerSqlite
import io.requery.android.database.sqlite.SQLiteDatabase
import io.requery.android.database.sqlite.SQLiteOpenHelper
import timber.log.Timber

class SqliteHelper(val c: Context) : SQLiteOpenHelper(c, DB_NAME, null, 14) {
    companion object {
        const val DB_NAME = "hdy646fsfsh"
        const val DB_JOURNAL = DB_NAME + "-journal"

        /**
         * This is the context stored by init or reInit; while it is null, getInstance returns null
         * and getDataBase throws.
         */
        private var application: Context? = null
        fun init(app: Context) {
            application = app
        }
        /**
         * Always builds a new helper and opens its writable database at once; a read-only failure
         * is only logged and keeps the previous database.
         */
        fun reInit(app: Context) {
            application = app
            helper = SqliteHelper(app)
            try {
                database = helper?.writableDatabase
            }catch (e : SQLiteReadOnlyDatabaseException){
                if (Timber.treeCount() > 0) {
                    // Tag the log with the first Kotlin frame on the call stack
                    val stack = Thread.currentThread().stackTrace.first { it.fileName.endsWith(".kt") }
                    Timber.tag("DevLog :" + stack.fileName.removeSuffix(".kt") + "::" + stack.methodName + ":" + stack.lineNumber)
                        .i(null as Throwable?, "reInit Error: " + e.message)
                }
            }
        }

        @Synchronized
        fun getInstance(): SqliteHelper? {
            if (application == null) {
                return null
            }
            // Later calls return this same helper until reInit replaces it.
            if (helper == null) helper = SqliteHelper(application!!)
            return helper
        }

        private var helper: SqliteHelper? = null
        private var database: SQLiteDatabase? = null
        @Synchronized
        fun getDataBase(): SQLiteDatabase {
            // Opens again when nothing is cached or the cached handle was closed; with no context,
            // getInstance gives null and the throw below follows.
            if (database == null || !database!!.isOpen) {
                database = SqliteHelper.getInstance()
                    ?.writableDatabase
            }

            if (database != null) {
                return database as SQLiteDatabase
            }
            throw Exception("Error DATABASE null")
        }

        object Table {
            object Unit {
                const val TABLE_NAME = "DataEntity"

                object Column {
                    /**
                     * These names go straight into the SQL; an existing file keeps its old columns
                     * unless a version increase makes onUpgrade recreate the table.
                     */
                    const val NOPOL = "a"
                    const val B = "b"
                    const val C = "c"
                }
            }
        }
    }

    /**
     * Runs only for a new file; column a is the primary key, so its values must be unique, and all
     * three columns are required text.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        //CREATE DATA TABLE
        db?.execSQL("CREATE TABLE ${Table.Unit.TABLE_NAME}(${Table.Unit.Column.NOPOL} TEXT NOT NULL, ${Table.Unit.Column.B} TEXT NOT NULL,${Table.Unit.Column.C} TEXT NOT NULL,PRIMARY KEY(${Table.Unit.Column.NOPOL}));")
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // Discards stored rows instead of migrating them, also dropping an fts_ table, then
        // rebuilds the schema.
        if(db != null){
            //DATA CHANGE
            db.execSQL("DROP TABLE IF EXISTS ${Table.Unit.TABLE_NAME}")
            db.execSQL("DROP TABLE IF EXISTS fts_${Table.Unit.TABLE_NAME}")
            onCreate(db)
        }

        // Runs even when db is null.
        val sp = c.getSharedPreferences("uvsbsyrrb",Context.MODE_PRIVATE)
        val ed = sp.edit()
        ed.clear().apply()
        DataSyncWorkerSqlite.start()

    }

    /**
     * Counts rows through the helper's readableDatabase, not the cached getDataBase handle; with
     * no helper, every call is skipped and 0 is returned.
     */
    fun getTotalData() : Int {
        val db = getInstance()?.readableDatabase
        var size = 0
        db?.beginTransaction()
        val countQuery = "SELECT ${Table.Unit.Column.NOPOL} FROM ${Table.Unit.TABLE_NAME}"
        val cursor: Cursor? = db?.rawQuery(countQuery, null)
        if(cursor != null) {
            size = cursor.count
            cursor.close()
        }
        db?.setTransactionSuccessful()
        db?.endTransaction()
        if (Timber.treeCount() > 0) {
            // Tag the log with the first Kotlin frame on the call stack
            val stack = Thread.currentThread().stackTrace.first { it.fileName.endsWith(".kt") }
            Timber.tag("DevLog :" + stack.fileName.removeSuffix(".kt") + "::" + stack.methodName + ":" + stack.lineNumber)
                .i(null as Throwable?, "DataDBSize: $size")
        }
        return size
    }

    /**
     * Runs the same query and log as getTotalData, reduced to whether any row exists; returns
     * false with no helper.
     */
    fun dbIsNotEmpty() : Boolean{
        val db = getInstance()?.readableDatabase
        var size = 0
        db?.beginTransaction()
        val countQuery = "SELECT ${Table.Unit.Column.NOPOL} FROM ${Table.Unit.TABLE_NAME}"
        val cursor: Cursor? = db?.rawQuery(countQuery, null)
        if(cursor != null) {
            size = cursor.count
            cursor.close()
        }
        db?.setTransactionSuccessful()
        db?.endTransaction()
        if (Timber.treeCount() > 0) {
            // Tag the log with the first Kotlin frame on the call stack
            val stack = Thread.currentThread().stackTrace.first { it.fileName.endsWith(".kt") }
            Timber.tag("DevLog :" + stack.fileName.removeSuffix(".kt") + "::" + stack.methodName + ":" + stack.lineNumber)
                .i(null as Throwable?, "DataDBSize: $size")
        }
        return size > 0
    }

    /**
     * Only while this object is the shared helper, it closes the database, then the helper, and
     * clears both fields so later calls build fresh ones.
     */
    protected fun finalize() {
        // A helper that reInit replaced must leave its successor's database open
        if (SqliteHelper.helper !== this) return
        if (SqliteHelper.database != null) {
            if (SqliteHelper.database!!.isOpen) {
                SqliteHelper.database!!.close()
            }
            SqliteHelper.database = null
        }
        if (SqliteHelper.helper != null) {
            SqliteHelper.helper!!.close()
            SqliteHelper.helper = null
        }

    }
}
