/*
 * Exports rows from the DataEntity table to a CSV file on external storage as a WorkManager
 * coroutine job. doWork first asks SqliteHelper for the total row count and ends successfully
 * without writing when that count is zero. Otherwise it calls doBackUp and then stores false under
 * the "ifi" preference key. doBackUp runs on the IO dispatcher and returns the written file, or
 * null on any problem.
 */
package dtm.app.mobil.worker

import android.content.Context
import android.database.Cursor
import android.os.Environment
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import dtm.app.mobil.BackupTask
import dtm.app.mobil.UnitEntityMapper
import dtm.app.mobil.data.db.SqliteHelper
import dtm.app.mobil.getPreferences
import dtm.app.mobil.putBoolean
import dtm.app.mobil.removeNewLines
import java.io.File
import java.io.FileWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import timber.log.Timber

// Logs with a tag built from the first Kotlin frame on the current stack.
private inline fun devLog(message: () -> String) {
    // The stack walk and the message lambda run only when a Timber tree is planted.
    if (Timber.treeCount() > 0) {
        val stack = Thread.currentThread().stackTrace.first { it.fileName.endsWith(".kt") }
        Timber.tag("DevLog :" + stack.fileName.removeSuffix(".kt") + "::" + stack.methodName + ":" + stack.lineNumber)
                .i(null as Throwable?, message())
    }
}

class BackUpMyDataWorker(c: Context, params: WorkerParameters) : CoroutineWorker(c, params), BackupTask {
    override suspend fun doWork() = coroutineScope {
        // A missing helper instance counts as zero rows, so the backup is skipped.
        val totalData = SqliteHelper.getInstance()?.getTotalData() ?: 0
        devLog { "TotalDataDB $totalData" }
        if (totalData <= 0) {
            devLog { "BackUpMyDataWorker Skipped because data empty..." }
            return@coroutineScope Result.success()
        }
        val file = doBackUp()
        devLog { "BackUpMyDataWorker Success File: ${file?.path}" }
        // This runs whether doBackUp returned a file or null, because a null result is only
        // logged.
        putBoolean(getPreferences(), "ifi", false)
        Result.success()
    }


    /**
     * Returns null when no rows match, when storage is not mounted, or when any exception occurs.
     * The cursor and the writer are closed on every exit path that opened them.
     */
    internal suspend fun doBackUp(): File? = withContext(Dispatchers.IO) {
        val db = SqliteHelper.getDataBase()

        var cursor: Cursor? = null
        var writer: FileWriter? = null
        try {
            devLog { "BackUpMyDataWorker Starting..." }
            cursor = db.query(
                    "DataEntity", null, "a LIKE '%@'", null, null, null, null)
            if (cursor == null) {
                devLog { "BackUpMyDataWorker not found..." }
                return@withContext null
            }

            if (cursor.count <= 0) {
                devLog { "BackUpMyDataWorker not found..." }
                cursor.close()
                return@withContext null
            }

            if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) {
                devLog { "BackUpMyDataWorker Storage not mounted" }
                cursor.close()
                return@withContext null
            }
            // The folder and file names are fixed, and FileWriter truncates by default, so each
            // run overwrites the previous auto_backup.csv.
            val backupFolder = File(Environment.getExternalStorageDirectory(), "DtmBackup").absoluteFile

            if (!backupFolder.exists())
                backupFolder.mkdirs()

            val exportFile = File(backupFolder, "auto_backup.csv")
            writer = FileWriter(exportFile)
            // The header has no trailing newline because each record starts with "\n". As a
            // result, the file never ends with a newline.
            writer.write("Data pribadi")

            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                val data = UnitEntityMapper.map(cursor)

                // Rows that map to null or have an empty nopol, mobil or lesing are skipped, but
                // the cursor still advances.
                if (data != null && data.nopol.isNotEmpty() && data.mobil.isNotEmpty() && data.lesing.isNotEmpty()) {
                    // removeNewLines keeps each record on one line. Nine values plus six trailing
                    // empty fields give fifteen columns (fourteen commas).
                    writer.write("\n"
                            + removeNewLines(data.nopol) + ","
                            + removeNewLines(data.mobil) + ","
                            + removeNewLines(data.lesing) + ","
                            + removeNewLines(data.overdue) + ","
                            + removeNewLines(data.saldo) + ","
                            + removeNewLines(data.cabang) + ","
                            + removeNewLines(data.nama) + ","
                            + removeNewLines(data.noka) + ","
                            + removeNewLines(data.nosin) + ",,,,,,"
                    )
                }
                cursor.moveToNext()
            }
            cursor.close()
            writer.flush()
            writer.close()
            return@withContext exportFile
        } catch (e: Exception) {
            // Any exception, from the query, the mapper or the writer, yields null instead of
            // failing the worker.
            devLog { "BackUpMyDataWorker Error ${e.message}" }
            cursor?.close()
            writer?.close()
            return@withContext null
        }
    }
}
