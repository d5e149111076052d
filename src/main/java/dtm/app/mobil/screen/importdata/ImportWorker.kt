/*
 * Runs a CSV import or restore in the background. enqueue starts a one-time WorkManager job that
 * carries the file path and flags. doWork checks that the file exists, and importFile counts its
 * lines, then streams each row into the DataEntity table inside one database transaction. Progress
 * and the final outcome are posted to a LiveData that the companion shares with every instance,
 * while a notification shows the same progress and is replaced by a result notification at the
 * end. The notification channel and builder are set up in the init blocks, which run in
 * declaration order during construction, before WorkManager calls doWork.
 */
package dtm.app.mobil.screen.importdata

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.lifecycle.MutableLiveData
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import dtm.app.mobil.ApiConfig
import dtm.app.mobil.R
import dtm.app.mobil.UnitEntityMapper
import dtm.app.mobil.data.db.SqliteHelper
import dtm.app.mobil.data.model.ProgressUiState
import dtm.app.mobil.data.model.UiState
import dtm.app.mobil.screen.main.MainActivity
import io.requery.android.database.sqlite.SQLiteDatabase
import java.io.File
import java.io.FileReader
import java.io.LineNumberReader
import java.util.ArrayList

class ImportWorker(private val context: Context, private val workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    companion object {
        /**
         * Shared by all workers and all observers of getProgress; values are posted with postValue
         * because doWork runs off the main thread.
         */
        private val progress : MutableLiveData<UiState> = MutableLiveData()

        fun getProgress(): MutableLiveData<UiState> {
            return progress
        }

        /**
         * Returns without enqueueing while the last posted state is 1; wipe is always passed as
         * false, so the deletion of collected codes in importFile runs whenever codes exist.
         */
        fun enqueue(filePath: String, isRestoreData : Boolean) {
            if (getProgress().value != null && (getProgress().value!!.state == 1)) return
            val data: Data =
                Data.Builder()
                    .putString("filePath", filePath)
                    .putBoolean("wipe", false)
                    .putBoolean("isRestoreData", isRestoreData)
                    .build()
            val request = OneTimeWorkRequest.Builder(ImportWorker::class.java)
                .setInputData(data)
                .build()
            WorkManager.getInstance().enqueue(request)
        }

    }

    /**
     * A missing file posts a failed state 2 and fails the work; when importFile fails it has
     * already posted its own error, so only success needs posting here.
     */
    override fun doWork(): Result {
        val file = File(filePath)
        if(!file.exists()){
            progressState.message = "Gagal. File ${filePath} tidak ditemukan"
            progressState.state = 2
            progressState.success = false
            progress.postValue(progressState)
            return Result.failure()
        }
        val success = importFile(file,
          workerParams.inputData.getBoolean("wipe", false),
          workerParams.inputData.getBoolean("isRestoreData", false)
         )
        return if(success) {
            progressState.message = "Berhasil"
            progressState.state = 2
            progressState.success = true
            progress.postValue(progressState)
            Result.success()
        } else Result.failure()
    }

    /**
     * Read during construction from the input data that enqueue supplies.
     */
    private val filePath = workerParams.inputData.getString("filePath")
    private val progressState = ProgressUiState(0, "Idle", false)
    private var notificationManager : NotificationManager? = null
    /**
     * Property initializers and both init blocks run top to bottom, so notificationManager is set
     * here and notificationBuilder is assigned in the second init block, before doWork can call
     * showProgress.
     */
    init {
        notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Must match the channel id given to notificationBuilder, since on Android O and later
            // a notification is shown only on a created channel.
            val CHANNEL_ID = "import_data"
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Notifikasi Import Data",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            channel.description = "Notifikasi ketika proses import data csv"
            assert(notificationManager != null)
            notificationManager?.createNotificationChannel(channel)
        }
    }
    /**
     * Id of the ongoing progress notification; showResult cancels it and posts the outcome under
     * id 5 instead.
     */
    private val notificationId = 8273
    private fun importFile(
        file: File,
        wipe: Boolean,
        isRestoreData: Boolean,
    ): Boolean {
        var reader: LineNumberReader? = null
        var database: SQLiteDatabase? = null
        try {
            val actionStr = if(!isRestoreData) "Importing " else "Restoring Data "
            showProgress(actionStr, 0, true)
            // The first pass only counts data lines: the header is read and discarded, so
            // lineCount excludes it and matches the i counter of the second pass.
            val fileLineCountReader =
                LineNumberReader(FileReader(file))
            fileLineCountReader.readLine()
            var lineCount = 0L
            while (fileLineCountReader.readLine() != null) lineCount++
            fileLineCountReader.close()

            reader =
                LineNumberReader(FileReader(file))
            // Skips the header again so the loop starts at the first data row.
            reader.readLine()
            val importState = ProgressUiState(1, "Memasang lagi...", false)
            val codes: MutableList<String> = ArrayList()
            var line: String? = reader.readLine()
            var prevTime = 0L
            var i = 0
            // All inserts and the later delete share this one transaction, so the file is applied
            // all at once or not at all.
            database = SqliteHelper.getDataBase()
            database.beginTransaction()
            // One ContentValues is reused for every row and cleared before each insert.
            val values = ContentValues()
            while (line != null) {
                i++
                if (System.currentTimeMillis() - prevTime > 499) {
                    prevTime = System.currentTimeMillis()
                    val progress =
                        if (lineCount > 0) (i * 100 / lineCount).toInt() else 0
                    importState.message = "Memasang...$progress%"
                    ImportWorker.progress.postValue(importState)
                    showProgress("$actionStr...$progress%", progress, false)
                }

                val splits: List<String> = line.split(",")
                // Rows with fewer than nine comma-separated fields are skipped; the split is
                // plain, so commas inside quotes still split fields.
                if (splits.size >= 9) {
                    // Rows with a backtick or a quoted code are collected for deletion
                    if (line.contains("`") || splits[0].trim().contains("\"")) {
                        codes.add(ApiConfig.regex.replace(splits[0], ""))
                    } else {
                        // The key is the first field with every *, # and . removed; it is checked
                        // for emptiness before the final trim. The rest of the line after the
                        // first comma is normalized into the stored value, and the row is inserted
                        // only when both are non-empty.
                        var pasienId = Regex("[*#.]").replace(splits[0].trim(), "")
                        val data = UnitEntityMapper.normalize(line.removePrefix(splits[0] + ','))
                        if (pasienId.length > 0 && data.length > 0) {
                            pasienId = pasienId.trim()
                            values.clear()
                            values.put("a", pasienId)
                            values.put("b", data)
                            values.put("c", "")
                            // If a repeated key conflicts, the existing row is replaced, so the
                            // row read later wins.
                            database.insertWithOnConflict(
                                "DataEntity",
                                null,
                                values,
                                SQLiteDatabase.CONFLICT_REPLACE
                            )
                        }
                    }
                }
                line = reader.readLine()
            }
            // Collected codes are removed after all inserts, inside the same transaction.
            if (!wipe && codes.isNotEmpty()) {
                importState.currentProgress = importState.totalProgress
                progress.postValue(importState)
                var codeStr = ""
                run {
                    var i = 0
                    val size = codes.size
                    while (i < size) {
                        // Each code becomes a quoted SQL literal with its single quotes doubled,
                        // joined by commas with none after the last; codes A and O'B give
                        // 'A','O''B'.
                        val code = codes[i].replace("'", "''")
                        codeStr += if(i == codes.size-1) "'${code}'"
                        else "'${code}',"
                        i++
                    }
                }
                codeStr.removeSuffix(",")
                database?.delete(
                    "DataEntity",
                    "a in ($codeStr)",
                    null
                )
            }

            importState.message = "Memasang...100%"
            showProgress("$actionStr...100%", 100, false)
            progress.postValue(importState)

            // Marking success before endTransaction commits every insert and the delete.
            database.setTransactionSuccessful()
            database.endTransaction()
            // Shown only after the commit, so a success notification reflects stored data.
            showResult(actionStr+" berhasil")

        } catch (e: Exception) {
            // Any failure, including one in the line-count pass, posts a failed state 2 with the
            // exception message and shows a failure notification.
            e.printStackTrace()
            progressState.success = false
            progressState.message = "Gagal\n" + e.message
            progressState.state = 2
            progress.postValue(progressState)
            showResult("Import gagal")
            return false
        } finally {
            reader?.close()
            // Still open only when an exception stopped the import: ending it unmarked rolls it back.
            if (database?.inTransaction() == true) database.endTransaction()
        }
        return true
    }

    /**
     * Updates the single ongoing notification in place by reusing the shared builder under
     * notificationId.
     */
    private fun showProgress(message: String, progress: Int, indeterminate: Boolean) {
        notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download)
        notificationBuilder.setOngoing(true)
        notificationBuilder.setProgress(100, progress, indeterminate)
        notificationBuilder.setContentText(message)
        notificationManager?.notify(notificationId, notificationBuilder.build())
    }
    /**
     * Removes the ongoing progress notification, then turns the same builder into a dismissible
     * notification without a progress bar, posted under a separate id.
     */
    private fun showResult(message: String) {
        notificationManager?.cancel(notificationId)
        notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done)
        notificationBuilder.setOngoing(false)
        notificationBuilder.clearActions()
        notificationBuilder.priority = NotificationCompat.PRIORITY_DEFAULT
        notificationBuilder.setProgress(0, 0, false)
        notificationBuilder.setContentText(message)
        notificationManager?.notify(5, notificationBuilder.build())
    }
    private lateinit var notificationBuilder : NotificationCompat.Builder

    init {
        // Tapping the notification opens MainActivity and clears the activities above it in its
        // task.
        val mainIntent: Intent = Intent(applicationContext, MainActivity::class.java)
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val intent: PendingIntent = PendingIntent.getActivity(
            applicationContext, 0, mainIntent,
            PendingIntent.FLAG_ONE_SHOT
        )
        // Starts as an indeterminate, ongoing, high-priority download notification; showProgress
        // and showResult change its fields later.
        notificationBuilder = NotificationCompat.Builder(applicationContext, "import_data")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(true)
            .setProgress(0, 0, true)
            .setContentTitle(applicationContext.getString(R.string.app_name))
            .setContentText("Importing data...")
            .setContentIntent(intent)
    }
}
