/*
 * Downloads data packages from the backend and loads them into the local SQLite table DataEntity
 * as a daily WorkManager job, reporting progress through one notification and two shared LiveData
 * objects. doWork checks the session, refreshes the user and the subscription end date, fetches
 * the package list, and installs at most one package per run through downloadDanPasang. That
 * method gets a numeric code, downloads a zip into the cache directory, extracts it, checks its
 * MD5 against the list entry and hands the CSV to installFile. installFile then picks the wiping,
 * additive or personal-restore loader. Per-package flags in a private preference file decide which
 * packages later runs skip.
 */
package dtm.app.mobil.worker

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Environment
import android.preference.PreferenceManager
import androidx.core.app.NotificationCompat
import androidx.lifecycle.MutableLiveData
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.androidnetworking.AndroidNetworking
import com.crashlytics.android.Crashlytics
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import dtm.app.mobil.R
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import dtm.app.mobil.AppLogger
import dtm.app.mobil.PrefsHelper
import dtm.app.mobil.ApiConfig
import dtm.app.mobil.ConnectivityChecker
import dtm.app.mobil.UnitEntityMapper
import net.lingala.zip4j.core.ZipFile
import net.lingala.zip4j.model.FileHeader
import dtm.app.mobil.BackupTask
import dtm.app.mobil.countDaysLeft
import dtm.app.mobil.inject
import dtm.app.mobil.md5
import dtm.app.mobil.data.Repository
import dtm.app.mobil.data.db.SqliteHelper
import dtm.app.mobil.data.model.ListData
import dtm.app.mobil.data.model.ProgressUiState
import dtm.app.mobil.data.model.UiState
import dtm.app.mobil.data.model.UserModel
import dtm.app.mobil.data.remote.response.BaseResponse
import dtm.app.mobil.data.session.UserSession
import dtm.app.mobil.screen.main.MainActivity
import io.requery.android.database.sqlite.SQLiteDatabase
import java.io.File
import java.io.FileReader
import java.io.LineNumberReader
import java.util.ArrayList
import java.util.concurrent.TimeUnit

/**
 * Each instance handles one run: the notification builder and commitState are built in init and
 * reused by every helper in that run. The LiveData objects in the companion outlive instances and
 * are shared with any observer.
 */
class DataSyncWorkerSqlite(c: Context, param: WorkerParameters) :
    Worker(c, param), BackupTask {

    /**
     * Resolved lazily through inject; used here only for master-data backups, before a wiping
     * install and after the first personal-data restore.
     */
    private val repository: Repository by inject()

    companion object {

        // Enqueues the job as unique periodic work named data_sync, once a day and only while a
        // network connection is available; doWork calls it again when a run ends in retry.
        fun start() {
            // A value set with postValue but not yet dispatched is not visible to this read.
            val uiState = stateLiveData.value
            val request = PeriodicWorkRequestBuilder<DataSyncWorkerSqlite>(1, TimeUnit.DAYS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
            // State 1 is what this worker posts while working, so an existing schedule is kept
            // during that time; otherwise REPLACE cancels any existing data_sync work and
            // schedules this request.
            val policy =
                if (uiState?.state == 1) {
                    ExistingPeriodicWorkPolicy.KEEP
                } else {
                    ExistingPeriodicWorkPolicy.REPLACE
                }
            WorkManager.getInstance()
                .enqueueUniquePeriodicWork("data_sync", policy, request)
        }

        // Defaults to true; after the first personal-data restore it is set false, so that
        // restore's extra backupMasterData call happens only once.
        const val PREF_BACKUP_FIRST = "bckpfrst"
        // Read with default true, and true makes doWork post the waiting state at start; it is
        // cleared after any package installs.
        const val PREF_FIRST_TIME = "isUpdatedNewVersion"
        // Loaded into isFirstInstall each run; while it is true, an empty database after a main
        // install is accepted instead of being treated as a failure.
        const val PREF_FIRST_INSTALL = "isFirstInstall2"
        // Set true after a main install and false after a personal-data restore; doWork loads it
        // into canRestoreData.
        const val PREF_CAN_RESTORE_DATA = "canRestoreData"
        // Defaults to true, so the one-off removal of an old database file runs at the end of the
        // first downloadDanPasang that reaches installFile, and is then switched off.
        const val PREF_DELETE_DB_OLD = "deletedDb"
        const val EXTRA_MESSAGE = "extra_datasync_message"
        // Tags every network request and is passed to AppLogger at the start of each run.
        private val TAG: String = DataSyncWorkerSqlite::class.java.name
        // Id of the ongoing progress notification; finished messages use id 5, so cancelling this
        // id leaves them in place.
        private const val NOTIF_ID = 0
        private const val KEY = "YOUR_KEY_HERE"
        // Shared UI progress: state 1 while working, 2 when a step ends, sometimes followed by 0
        // after a failure. The same ProgressUiState object is mutated and reposted, so a pending
        // post can deliver fields that were changed after it was made.
        val stateLiveData = MutableLiveData<ProgressUiState>()
        // Tracks database work: state 1 while a loader's inserts run, 0 after the main or
        // additional loader returns, and 2 on install failure; onStopped turns a lingering 1 into
        // 2.
        val commitStateLiveData = MutableLiveData<UiState>()

        // Gson model of the download-code response; fields missing from the JSON keep these
        // defaults, but an explicit JSON null can still set data to null, which downloadDanPasang
        // checks.
        data class DownloadCode(
            @SerializedName("code")
            var code: Int = 0,

            @SerializedName("data")
            var data: DataCode = DataCode(),

            @SerializedName("message")
            var message: String = "",

            @SerializedName("success")
            var success: Boolean = false
        ) {

            // downloadDanPasang uses x and z only for their lengths, as the number of characters
            // to cut from the front and the back of y.
            data class DataCode(
                @SerializedName("x")
                var x: String = "",

                @SerializedName("y")
                var y: String = "",

                @SerializedName("z")
                var z: String = ""
            )

        }

    }

    /**
     * Reused across installs in one run and published through commitStateLiveData.
     */
    private
    var commitState: UiState
    /**
     * Overwritten from PREF_FIRST_INSTALL at the start of doWork, so the value set in init matters
     * only before that.
     */
    private var isFirstInstall: Boolean
    private
    var canRestoreData: Boolean = false
    /**
     * Default preferences hold the PREF_* flags declared in the companion.
     */
    private val pref: SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(applicationContext)
    /**
     * Private file keyed by each package's timestamp and by its id; a package counts as installed
     * only when both flags are true. It also holds the last finished-notification message, and
     * installDataUtama clears the whole file.
     */
    private val prefData: SharedPreferences =
        applicationContext.getSharedPreferences("uvsbsyrrb",
            Context.MODE_PRIVATE
        )
    /**
     * One builder is shared by showNotification and showDoneNotification, and each one mutates it,
     * so auto-cancel and default priority set by a done notification carry over into later
     * progress updates in the same run.
     */
    private var notifBuilder: NotificationCompat.Builder
    /**
     * Nullable because the cast allows null; every notify and cancel goes through ?. and is
     * skipped when it is null.
     */
    private var notificationManager: NotificationManager? = null

    /**
     * Resets commitState to 0 and publishes it as soon as the worker object is created, before
     * doWork runs.
     */
    init {
        commitState = UiState(0, "", false)
        isFirstInstall = true
        commitState.state = 0
        commitStateLiveData.postValue(commitState)

        notificationManager =
            applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        // Create notification channel on api 26 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance with sound, lights and vibration off keeps the frequent progress
            // updates silent; creating a channel that already exists only updates its name and
            // description.
            val chan = NotificationChannel("download_data",
                "Notifikasi Download Data",
                NotificationManager.IMPORTANCE_LOW)
            chan.description = "Notifikasi ketika ada proses download data"
            chan.setSound(null, null)
            chan.enableLights(false)
            chan.enableVibration(false)
            assert(notificationManager != null)
            notificationManager?.createNotificationChannel(chan)
        }
        // Notification builder
        val intent = Intent(applicationContext, MainActivity::class.java)
            .apply {
                // NEW_TASK is required to start an activity from a non-activity context; CLEAR_TOP
                // brings an existing MainActivity forward instead of stacking another one.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
        // FLAG_ONE_SHOT lets this pending intent be sent only once.
        val pendingIntent: PendingIntent =
            PendingIntent.getActivity(applicationContext, 0, intent, PendingIntent.FLAG_ONE_SHOT)
        // Starts as an ongoing notification with an indeterminate bar; nothing is shown until
        // showNotification or showDoneNotification calls notify.
        notifBuilder = NotificationCompat.Builder(applicationContext, "download_data")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(true)
            .setProgress(0, 0, true)
            .setContentTitle(applicationContext.getString(R.string.app_name))
            .setContentText("Download data")
            .setContentIntent(pendingIntent)
    }

    /**
     * Returns failure when the user is logged out or the list endpoint refuses the request. It
     * returns retry after network errors, a refused user refresh, an expired subscription, or any
     * package download. It returns success only when there is no main package or it is marked
     * installed, and every additional package is marked installed too.
     */
    override fun doWork(): Result {
        debug("Starting...")

        AppLogger.getInstance().log(TAG)

        // cancel download if user is not loggedin
        val userSession = UserSession(applicationContext)
        // Checked before any network call; a logged-out user ends the run with failure, not retry.
        if (!userSession.isLoggedIn()) {
            debug("User not logged in")
            return Result.failure()
        }
        isFirstInstall = pref.getBoolean(PREF_FIRST_INSTALL, true)
        canRestoreData = pref.getBoolean(PREF_CAN_RESTORE_DATA, false)
        val firstTime = pref.getBoolean(PREF_FIRST_TIME, true)
        // Only the very first sync posts this waiting state; later runs stay silent until a
        // download begins.
        if (firstTime) {
            stateLiveData.postValue(ProgressUiState(1,
                "Harap tunggu...", false))
        }

        // The user refresh runs before any data is fetched, because its expiry date decides
        // whether downloads continue.
        val request = AndroidNetworking.get(ApiConfig.baseUrl + "3")
            .setTag(TAG)
        // executeForParsed runs synchronously on this worker thread, and caching is bypassed so
        // the user record and expiry come from the server.
        val responseRefreshUser = request.doNotCacheResponse().getResponseOnlyFromNetwork().build().executeForParsed(
            object : TypeToken<BaseResponse<UserModel>>() {})
        when {
            // isSuccess false means the request itself failed, while result.success false means
            // the server answered but refused.
            !responseRefreshUser.isSuccess -> {
                debug("getRequestRefreshUser failed ${responseRefreshUser.error.message}. Retrying...")
                return Result.retry()
            }
            !responseRefreshUser.result.success -> {
                debug("getRequestRefreshUser Gagal ${responseRefreshUser.result.message}")
                return Result.retry()
            }
            else -> {
                debug("getRequestRefreshUser responseRefreshUser: ${responseRefreshUser.result}")
                userSession.user = responseRefreshUser.result.data
                val actuveUntiL = responseRefreshUser.result.data.aktifSampai.toLong()
                PrefsHelper.putLong("activeUntil", actuveUntiL)
                val remainingDay = actuveUntiL.countDaysLeft()
                debug("getRequestRefreshUser remainingDay: $remainingDay")
                // Zero or negative remaining days ends the run before the package list is
                // requested; retry keeps the job scheduled, so downloads resume once a later
                // refresh reports a renewed date.
                if (remainingDay <= 0) {
                    debug("getRequestRefreshUser remainingDay 0, Skipping to download data...")
                    return Result.retry()
                }
            }
        }

        // Fetched fresh each run; the list holds one main package (utama) and a list of additional
        // ones (tambahan).
        val requestListData = AndroidNetworking.get(ApiConfig.baseUrl + "101_4")
            .setTag(TAG)
        val responseListData = requestListData.doNotCacheResponse().getResponseOnlyFromNetwork().build().executeForParsed(
            object : TypeToken<BaseResponse<ListData>>() {})
        when {
            !responseListData.isSuccess -> {
                debug("getData list failed ${responseListData.error.message}. Retrying...")
                // Unlike the refresh step, list failures are also shown to the user through the
                // done notification.
                showDoneNotification("Kesalahan jaringan")
                return Result.retry()
            }
            !responseListData.result.success -> {
                debug("Gagal ${responseListData.result.message}")
                showDoneNotification(responseListData.result.message)
                return Result.failure()
            }
        }

        var result: Result

        val listData = responseListData.result.data
        debug("ListData: $listData")


        val dataUtama = listData.utama

        // && binds tighter than ||, so this reads as: no main package, or both its timestamp flag
        // and its id flag are set. A new timestamp for an already installed id therefore counts as
        // not installed.
        if (dataUtama == null || prefData.getBoolean(dataUtama.timestamp,
                false) && prefData.getBoolean(dataUtama.id, false)
        ) {
            debug("Data utama sudah terpasang. Skipping...")
            // Success stands only if the loop below finds every additional package installed.
            result = Result.success()

            // At most one additional package is installed per run: the first one missing either
            // flag is downloaded, the result becomes retry and the loop stops, so three missing
            // packages need at least three runs.
            for (model in listData.tambahan) {
                if (prefData.getBoolean(model.timestamp, false) &&
                    prefData.getBoolean(model.id, false)
                ) {
                    debug("Data Tambahan $model sudah terpasang. skipping...")
                } else {
                    downloadDanPasang(model, false)
                    result = Result.retry()
                    break
                }
            }
        } else {
            // The main package leads to retry whatever downloadDanPasang returns, so the next run
            // reads the flags again and moves on to the additional packages.
            val downloadDataUtama = downloadDanPasang(dataUtama, true)
            debug("Data utama downloaded $downloadDataUtama")
            result = if (downloadDataUtama) {
                Result.retry()
            } else {
                Result.retry()
            }
        }

        // reschedule if the result is retry, still connected to internet and user still logged in
        if (result == Result.retry() &&
            ConnectivityChecker(applicationContext).isConnected() &&
            userSession.isLoggedIn()) {
            // The comparisons with Result.retry() and Result.success() hold because WorkManager's
            // results compare equal by class (and by output data for success); start() then
            // enqueues the daily job again.
            start()
            return result
        }
        // Reached for success, or for retry while offline or logged out; the final state 2 tells
        // observers that the run is over.
        val isSuccess = result == Result.success()
        stateLiveData.postValue(ProgressUiState(2,
            if (isSuccess) "Berhasil" else "Gagal", false))
        return result
    }

    /**
     * Time of the last published download progress update; it is kept on the instance, so the 700
     * ms throttle carries across calls within one run.
     */
    private var now = 0L

    /**
     * Downloads one package and installs it. wipe true marks the main package: master data is
     * backed up first, installDataUtama replaces the data, and a personal-data CSV is restored
     * afterwards. The Boolean is false for each failure before installFile runs; doWork only logs
     * it and does not base its Result on it.
     */
    private fun downloadDanPasang(
        item: ListData.DataModel,
        wipe: Boolean = false
    ): Boolean {
        debug("Download $item wipe:$wipe")

        val showNotification = System.currentTimeMillis() > 2
        val uiState = ProgressUiState(1, "Loading...", false)
        if (showNotification) {
            showNotification("Mempersiapkan...", 0, true)
            uiState.message = "Mempersiapkan..."
            stateLiveData.postValue(uiState)
        }

        // The first request trades the package id for a download code; the package file itself is
        // fetched with that code in a second request.
        val request = AndroidNetworking.post(ApiConfig.baseUrl + "11_4")
            .setTag(TAG)
            .addBodyParameter("data_id", item.id)
        val responseDownloadCode = request.doNotCacheResponse().getResponseOnlyFromNetwork().build().executeForJSONObject()
        when {
            !responseDownloadCode.isSuccess -> {
                debug(responseDownloadCode.error.message)
                if (showNotification) {
                    showDoneNotification("Terjadi kesalahan code 654")
                    uiState.state = 2
                    stateLiveData.postValue(uiState)
                }
                return false
            }
        }

        var downloadCode: DownloadCode? = null
        // The JSON body is converted with Gson here; a conversion exception is logged to
        // Crashlytics and leaves downloadCode null.
        try {
            downloadCode =
                Gson().fromJson(responseDownloadCode.result.toString(), DownloadCode::class.java)
        } catch (e: Exception) {
            Crashlytics.log(655, "DOWNLOAD_CODE", e.message)
        }

        // Each failure path replaces the progress notification and posts state 2, so observers
        // stop waiting; the numeric codes in the messages tell the failure points apart.
        if (downloadCode == null) {
            notifBuilder.setProgress(0, 0, false)
            if (showNotification) {
                showDoneNotification("Terjadi kesalahan code 777")
                uiState.state = 2
                stateLiveData.postValue(uiState)
            }
            return false
        } else if (!downloadCode.success) {
            debug(downloadCode.message)
            notifBuilder.setProgress(0, 0, false)
            if (showNotification) {
                showDoneNotification("Terjadi kesalahan code 655")
                uiState.state = 2
                stateLiveData.postValue(uiState)
            }
            return false
        }

        val downloadCodeData = downloadCode.data

        // Checked separately because an explicit JSON null overrides the data default.
        if (downloadCodeData == null) {
            debug("Hasil null")
            debug(downloadCode.message)
            if (showNotification) {
                showDoneNotification("Terjadi kesalahan code 656")
                uiState.state = 2
                stateLiveData.postValue(uiState)
                uiState.state = 0
                stateLiveData.postValue(uiState)
            }
            return false
        }

        // The number sits in y between a prefix as long as x and a suffix as long as z; IntRange
        // is inclusive, hence the - 1, and the parsed value is halved. For x = "ab", z = "cd" and
        // y = "ab246cd", the range is 2..4, the slice is "246" and the code is 123. toInt throws
        // NumberFormatException if the slice is not numeric.
        val code =
            downloadCodeData.y.substring(IntRange(downloadCodeData.x.length,
                downloadCodeData.y.length - downloadCodeData.z.length - 1)).toInt().div(2)

        debug("Final code: $code")

        // The zip is downloaded to a fixed name in the cache directory; deleting any leftover
        // first means the exists() check after the download only sees this run's file.
        val cache = applicationContext.cacheDir
        val outputFile = File(cache, "music")
        outputFile.delete()

        if (showNotification) {
            showNotification("Mempersiapkan...", 0, true)
            uiState.state = 1
            stateLiveData.postValue(uiState)
        }

        // Only the main package triggers a master-data backup, and it is taken before the package
        // file is downloaded.
        if (wipe) {
            debug("backup Data first...")
            repository.backupMasterData()
            debug("Downloading Data Utama...")
        } else {
            debug("Downloading Data Tambahan...")
        }

        // Synchronous download of the package zip, addressed by the code from the first request as
        // the id query parameter.
        val downloader =
            AndroidNetworking.download(ApiConfig.baseUrl + "12_4",
                cache.absolutePath,
                "music")
                .addQueryParameter("id", "$code")
                .doNotCacheResponse()
                .getResponseOnlyFromNetwork()
                .build()
        downloader.also {
            if (showNotification) {
                // The listener can fire very often; the 700 ms gate against now limits LiveData
                // posts and notification updates to about one and a half per second.
                it.setDownloadProgressListener { bytesDownloaded, totalBytes ->
                    if (System.currentTimeMillis() - now > 700) { //limiting update to every 'n' millis
                        now = System.currentTimeMillis()
                        // Percentage from bytes: 350 of 1400 bytes gives 35000 / 1400 = 25. A
                        // total of zero or less shows 0 instead of dividing by it.
                        val progressV =
                            if (totalBytes > 0) ((bytesDownloaded * 100) / totalBytes).toInt() else 0
                        debug("Mempersiapkan... $progressV")
                        uiState.currentProgress = bytesDownloaded
                        uiState.totalProgress = totalBytes
                        stateLiveData.postValue(uiState)

                        val pg =
                            if (totalBytes > 0 && bytesDownloaded > 0) (bytesDownloaded * 100 / totalBytes).toInt()
                            else 0
                        showNotification("Mempersiapkan...$pg%", pg)
                    }
                }
            }
        }.also { it.executeForDownload() }
        debug("Download done")

        // The outcome of the download is judged only by whether the file now exists.
        if (!outputFile.exists()) {
            if (showNotification) {
                showDoneNotification("Kesalahan jaringan, Sedang mencoba kembali")
                // Posting 2 and then 0 on the same object lets postValue merge the two, so an
                // observer may only see the final state 0.
                uiState.state = 2
                stateLiveData.postValue(uiState)
                uiState.state = 0
                stateLiveData.postValue(uiState)
            }
            return false
        } else if (showNotification) {
            showNotification("Mempersiapkan...100%", 100)
            uiState.currentProgress = 100L
            uiState.totalProgress = 100L
            stateLiveData.postValue(uiState)
        }

        if (showNotification) {
            showNotification("Mengatur database...", 100)
            uiState.message = "...Mengatur database..."
            uiState.currentProgress = 0L
            uiState.totalProgress = 0L
            stateLiveData.postValue(uiState)
        }

        // The zip should hold the CSV as its first entry; extractFile returns null when that file
        // cannot be produced.
        val extractedFile = extractFile(outputFile)
        if (extractedFile == null) {
            if (showNotification) {
                showDoneNotification("Terjadi kesalahan, Gagal menambahkan data\nSedang mencoba kembali")
                uiState.state = 2
                stateLiveData.postValue(uiState)
                uiState.state = 0
                stateLiveData.postValue(uiState)
            }
            return false
        }

        // The MD5 of the extracted CSV must equal md5File from the package list; a mismatch
        // returns before installFile writes anything.
        val md5 = item.md5File
        val md5FileExtracted = extractedFile.md5()
        debug("MD5 : extractedFile: $md5FileExtracted , DataMd5 : $md5")
        if (md5FileExtracted != md5) {
            if (showNotification) {
                showDoneNotification("Terjadi kesalahan, data corrupt\nSedang mencoba kembali")
                uiState.state = 2
                stateLiveData.postValue(uiState)
                uiState.state = 0
                stateLiveData.postValue(uiState)
            }
            return false
        }

        // shouldDeleteZip true makes installDataTambahan delete the extracted CSV after inserting
        // it; installDataUtama deletes its file unconditionally.
        val install = installFile(extractedFile, wipe, showNotification, item, true)

        if (install) {
            if (wipe) {
                // An empty database after a main install counts as failure unless this is the
                // first install; the flags then stay unset, so a later run downloads the package
                // again.
                if (SqliteHelper.getInstance()?.dbIsNotEmpty() != true && wipe && !isFirstInstall) {
                    Crashlytics.log("Gagal memasang data [0], Data Kosong")
                    debug("Gagal memasang file $outputFile")
                    showDoneNotification("Gagal memasang data [DB-0], Sedang Mencoba kembali...")
                    uiState.state = 2
                    stateLiveData.postValue(uiState)
                    uiState.state = 0
                    stateLiveData.postValue(uiState)
                } else {
                    // commit() writes synchronously, so the flags are stored before the next run
                    // reads them.
                    prefData.edit()
                        .putBoolean(item.timestamp, true)
                        .putBoolean(item.id, true)
                        .commit()

                    pref.edit().putBoolean(PREF_FIRST_TIME, false).commit()
                    pref.edit().putBoolean(PREF_FIRST_INSTALL, false).commit()

                    val message =
                        if (!item.keterangan.isNullOrEmpty()) item.keterangan!!
                        else "Data baru telah selesai dipasang"

                    showDoneNotification(message)
                    uiState.state = 2
                    uiState.success = true
                    stateLiveData.postValue(uiState)

                    pref.edit().putBoolean(PREF_CAN_RESTORE_DATA, true).commit()
                }

                // restore backupFile
                val backupFileH = File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).absoluteFile,
                    ".x3u2282ec28e6c")
                if (wipe || backupFileH.exists()) {
                    backupFileH.delete()
                }
                // After a main install, a personal-data CSV in external storage, if present, is
                // loaded through installFile with restoreBackup true, which selects
                // restoreDataPribadi.
                val backupFile =
                    File(Environment.getExternalStorageDirectory(), "DtmBackup").absoluteFile
                val backupFileMaster = File(backupFile, "Data_Pribadi_Master.csv")
                debug("Restore backup file ${backupFileMaster.name}")
                if (backupFileMaster.exists()) {
                    installFile(backupFileMaster, false, false,
                        null, false, true)
                    showDoneNotification("Data pribadi berhasil di restore")
                    uiState.state = 2
                    uiState.success = true
                    stateLiveData.postValue(uiState)
                    pref.edit().putBoolean(PREF_CAN_RESTORE_DATA, false).commit()
                    debug("Restore backup file done")
                } else {
                    debug("Restore backup file null")
                }

            } else {
                // Additional packages get no emptiness check: once the loader returns, both flags
                // are set and the first-time flags are cleared.
                prefData.edit()
                    .putBoolean(item.timestamp, true)
                    .putBoolean(item.id, true)
                    .commit()
                val message =
                    if (!item.keterangan.isNullOrEmpty()) item.keterangan!!
                    else "Data ${extractedFile.name.replace(".csv", "")} telah selesai dipasang"
                showDoneNotification(message)
                pref.edit().putBoolean(PREF_FIRST_TIME, false).commit()
                pref.edit().putBoolean(PREF_FIRST_INSTALL, false).commit()

                uiState.state = 2
                uiState.success = true
                stateLiveData.postValue(uiState)
            }

        } else {
            // Install failure leaves the flags unset, so the same package is tried again on a
            // later run.
            debug("Gagal memasang file $outputFile")
            showDoneNotification("Terjadi kesalahan code 660")
            commitState.state = 2
            commitStateLiveData.postValue(commitState)
            uiState.state = 2
            stateLiveData.postValue(uiState)
            uiState.state = 0
            stateLiveData.postValue(uiState)
        }

        // remove the old database
        if (pref.getBoolean(PREF_DELETE_DB_OLD, true)) {
            // Runs once per installation, because the flag defaults to true and is set false right
            // after the call; deleteDatabase returns false without throwing when the file is
            // absent.
            println("$TAG DeletedDB....")
            applicationContext.deleteDatabase("hdy645fsfsh")
            pref.edit().putBoolean(PREF_DELETE_DB_OLD, false).commit()
            println("$TAG DeletedDB Success")
        }

        return true
    }

    /**
     * Replaces the main data: it closes the open database, deletes a database file and clears
     * every install flag in prefData, then streams the CSV into DataEntity inside one transaction.
     * Rows marked for removal are collected and deleted after the inserts. The file is read twice,
     * the first time only to count rows for the progress bar.
     */
    private fun installDataUtama(outputFile: File) {
        debug("Wipping data...")

        // These steps run only when the database is open; clearing prefData makes doWork treat
        // every package as not installed afterwards.
        if (SqliteHelper.getDataBase().isOpen) {
            SqliteHelper.getDataBase().close()
            applicationContext.getDatabasePath("hdy646fsfsh").delete()
            prefData.edit().clear().commit()

            debug("Wipping data Done...")
        }

        debug("Installing data Utama...")
        // Counting pass: the first readLine skips the header, so a header plus three rows gives
        // lines = 3, the total for the percentage.
        val csvLineNumberReader =
            LineNumberReader(FileReader(outputFile))
        csvLineNumberReader.readLine()
        var lines = 0L
        while (csvLineNumberReader.readLine() != null) {
            lines++
        }

        debug("Preparation extraction line count: $lines")
        csvLineNumberReader.close()

        val reader =
            LineNumberReader(FileReader(outputFile))
        reader.readLine()
        val uiState = ProgressUiState(1, "Memasang Data Utama...", false).apply {
            totalProgress = lines
            currentProgress = 0L
        }

        // delete unused data
        val unusedData: MutableList<String> = ArrayList()
        // Row loop: the first column is stored as the key in a, the rest of the line after the
        // first comma goes unchanged into b, and c is set empty.
        var line = reader.readLine()

        commitState.state = 1
        commitStateLiveData.postValue(commitState)

        val db = SqliteHelper.getDataBase()

        // One transaction wraps all inserts and deletes, and it is marked successful only after
        // both finish, so the table changes are committed together.
        db.beginTransaction()
        val cv = ContentValues()
        var lastShown = 0L
        while (line != null) {
            // Progress is published at most about twice a second; for example row 250 of 1000
            // shows 25%.
            uiState.currentProgress++
            if (System.currentTimeMillis() - lastShown > 499) {
                lastShown = System.currentTimeMillis()
                stateLiveData.postValue(uiState)
                val pg =
                    if (uiState.currentProgress > 0 && uiState.totalProgress > 0)
                        (uiState.currentProgress * 100 / uiState.totalProgress).toInt()
                    else 0

                showNotification("Memasang Data Utama... $pg%", pg)
            }

            // A plain comma split, so commas inside quoted fields also split; size >= 2 only
            // requires one comma in the line.
            val propertiesSplit = line.split(",", ignoreCase = false)
            if (propertiesSplit.size >= 2) {
                // A backtick anywhere in the line, or a quote in the key, marks the row for
                // deletion: the key, cleaned by ApiConfig.regex, is queued instead of inserted.
                if (line.contains("`") || propertiesSplit[0].trim().contains("\"")) {
                    unusedData.add(ApiConfig.regex.replace(propertiesSplit[0], ""))
                } else {
                    val nopol = propertiesSplit[0].trim()
                    // removePrefix uses the untrimmed key plus a comma, so b keeps the text
                    // exactly as it appears after the first comma.
                    val data = line.removePrefix(propertiesSplit[0] + ",")
                    if (nopol.isNotEmpty() && data.isNotEmpty()) {
                        cv.put("a", nopol)
                        cv.put("b", data)
                        cv.put("c", "")
                        // CONFLICT_REPLACE replaces a row that clashes on a unique constraint
                        // instead of failing; cv is reused, but all three columns are set for each
                        // row.
                        db.insertWithOnConflict("DataEntity",
                            null,
                            cv,
                            SQLiteDatabase.CONFLICT_REPLACE)
                    }
                }
            } else {
                debug("Skipped $line")
            }

            line = reader.readLine()
        }
        reader.close()

        if (unusedData.isNotEmpty()) {
            uiState.currentProgress = uiState.totalProgress
            stateLiveData.postValue(uiState)
            showNotification("Removing unused data", 100)
            // Deletes in chunks of 500 keys so each statement stays under SQLite's limit on bound
            // parameters; 1200 keys run as 500, 500 and 200.
            unusedData.chunked(500).forEach { keys ->
                val placeholders = keys.joinToString(",") { "?" }
                db.delete("DataEntity", "a in ($placeholders)", keys.toTypedArray())
            }
        }

        uiState.currentProgress = uiState.totalProgress
        uiState.currentProgress = 0L
        uiState.totalProgress = 0L
        uiState.message = "Finalizing... (HARAP TUNGGU)"
        stateLiveData.postValue(uiState)
        showNotification("Sedikit lagi...100%", 100)
        // The CSV is deleted before the transaction is committed.
        outputFile.delete()

        db.run {
            setTransactionSuccessful()
            endTransaction()
        }
        debug("DataUtama Terpasang")
    }

    /**
     * Routes a CSV to a loader: wipe selects installDataUtama, otherwise restoreBackup selects
     * restoreDataPribadi, otherwise installDataTambahan. Any exception from a loader is logged
     * with code 660 and becomes false. commitState is reset to 0 after the main and additional
     * loaders, not after a restore.
     */
    private fun installFile(
        outputFile: File,
        wipe: Boolean,
        showNotification: Boolean,
        item: ListData.DataModel? = null,
        shouldDeleteZip: Boolean = false,
        restoreBackup: Boolean = false
    ): Boolean {
        debug("Installing file...${outputFile.absolutePath}")
        return try {
            if (wipe) {
                debug("Installing data Utama...")
                installDataUtama(outputFile)
                commitState.state = 0
                commitStateLiveData.postValue(commitState)
                debug("Data Utama Sudah Terpasang")
            } else if (restoreBackup) {
                debug("Installing DataPribadi...")
                restoreDataPribadi(outputFile)
            } else {
                debug("Installing DataTambahan...")
                installDataTambahan(outputFile, wipe, showNotification, item, shouldDeleteZip)
                commitState.state = 0
                commitStateLiveData.postValue(commitState)
            }
            true
        } catch (e: Exception) {
            debug("Gagal memasang")
            Crashlytics.log(660, "Gagal memasang data", e.message.toString())
            false
        }
    }

    /**
     * Adds or replaces rows from an additional package without wiping anything; parsing matches
     * installDataUtama. The work sits in try/finally, so the reader is closed and the transaction
     * ended even when a row throws, and in that case nothing from this file is committed.
     */
    private fun installDataTambahan(
        outputFile: File,
        wipe: Boolean,
        showNotification: Boolean,
        item: ListData.DataModel? = null,
        shouldDeleteZip: Boolean = false
    ) {
        debug("Db isOpen = ${SqliteHelper.getDataBase().isOpen}")
        // Calculate line count
        val csvLineNumberReader =
            LineNumberReader(FileReader(outputFile))
        csvLineNumberReader.readLine()
        var lines = 0L
        while (csvLineNumberReader.readLine() != null) {
            lines++
        }
        debug("Preparation extraction line count: $lines")
        csvLineNumberReader.close()

        val reader =
            LineNumberReader(FileReader(outputFile))
        reader.readLine()
        val uiState = ProgressUiState(1,
            "${outputFile.name.replace(".csv", "")} Sedikit lagi...", false).apply {
            totalProgress = lines
            currentProgress = 0L
        }

        // delete unused data
        val unusedData: MutableList<String> = ArrayList()
        var line = reader.readLine()

        commitState.state = 1
        commitStateLiveData.postValue(commitState)

        val db = SqliteHelper.getDataBase()

        // beginTransactionNonExclusive starts an IMMEDIATE rather than an EXCLUSIVE transaction,
        // so other connections can still read while it runs in write-ahead logging mode.
        db.beginTransactionNonExclusive()
        try {
            val cv = ContentValues()
            var lastShown = 0L
            while (line != null) {
                uiState.currentProgress++
                if (System.currentTimeMillis() - lastShown > 499) {
                    lastShown = System.currentTimeMillis()
                    // Progress is published only when the caller asked for notifications; the row
                    // counter advances either way.
                    if (showNotification) {
                        stateLiveData.postValue(uiState)
                        val pg =
                            if (uiState.currentProgress > 0 && uiState.totalProgress > 0)
                                (uiState.currentProgress * 100 / uiState.totalProgress).toInt()
                            else 0

                        showNotification("Sedikit lagi...$pg%", pg)
                    }
                }

                val propertiesSplit = line.split(",", ignoreCase = false)
                if (propertiesSplit.size >= 2) {
                    if (line.contains("`") || propertiesSplit[0].trim()
                            .contains("\"")
                    ) {
                        unusedData.add(ApiConfig.regex.replace(propertiesSplit[0], ""))
                    } else {
                        val nopol = propertiesSplit[0].trim()
                        val data = line.removePrefix(propertiesSplit[0] + ",")
                        if (nopol.isNotEmpty() && data.isNotEmpty()) {
                            cv.put("a", nopol)
                            cv.put("b", data)
                            cv.put("c", "")
                            db.insertWithOnConflict("DataEntity",
                                null,
                                cv,
                                SQLiteDatabase.CONFLICT_REPLACE)
                        }
                    }
                } else {
                    debug("Skipped $line")
                }

                line = reader.readLine()
            }

            // installFile sends every wipe to installDataUtama, so wipe is false here and the
            // delete step depends only on the queued keys.
            if (!wipe && unusedData.isNotEmpty()) {
                if (showNotification) {
                    uiState.currentProgress = uiState.totalProgress
                    stateLiveData.postValue(uiState)
                    showNotification("Removing unused data", 100)
                }
                unusedData.chunked(500).forEach { keys ->
                    val placeholders = keys.joinToString(",") { "?" }
                    db.delete("DataEntity", "a in ($placeholders)", keys.toTypedArray())
                }
            }

            if (showNotification) {
                uiState.currentProgress = uiState.totalProgress
                uiState.currentProgress = 0L
                uiState.totalProgress = 0L
                uiState.message =
                    "${outputFile.name.replace(".csv", "")} finalizing... (HARAP TUNGGU)"
                stateLiveData.postValue(uiState)
                showNotification("Sedikit lagi...100%", 100)
            }

            // shouldDeleteZip is true for package installs from downloadDanPasang, so the
            // extracted CSV is removed from the cache once its rows are written.
            if (shouldDeleteZip) outputFile.delete()
            // Marked successful only after every row and deletion; endTransaction in finally then
            // commits, or rolls back if anything threw earlier.
            db.setTransactionSuccessful()
        } finally {
            reader.close()
            db.endTransaction()
        }

        debug("DataTambahan Terpasang")
    }

    /**
     * Loads the personal-data backup CSV into the same DataEntity table. Quotes are stripped and
     * rows need at least nine fields. Keys lose *, # and . characters and get an @ suffix, and the
     * rest of the row goes through UnitEntityMapper.map before insert. After the commit, the first
     * restore ever also triggers a master-data backup.
     */
    private fun restoreDataPribadi(outputFile: File) {
        // Calculate line count
        val csvLineNumberReader =
            LineNumberReader(FileReader(outputFile))
        csvLineNumberReader.readLine()
        var lines = 0L
        while (csvLineNumberReader.readLine() != null) {
            lines++
        }
        debug("Preparing extraction line count: $lines")
        csvLineNumberReader.close()

        val reader =
            LineNumberReader(FileReader(outputFile))
        reader.readLine()
        val uiState = ProgressUiState(1,
            "Restoring Data Pribadi...", false)

        // delete unused data
        val unusedData: MutableList<String> = ArrayList()
        var line = reader.readLine()

        val db = SqliteHelper.getDataBase()

        db.beginTransaction()
        debug("RestoringDataPribadi beginTransaction ")
        val cv = ContentValues()
        var increment = 0
        var lastShown = 0L
        while (line != null) {
            increment++
            if (System.currentTimeMillis() - lastShown > 499) {
                lastShown = System.currentTimeMillis()

                // Percentage from rows read: Int times 100 divided by the Long count gives a Long,
                // so 30 of 120 rows gives 25.
                val pg =
                    if (lines > 0) (increment * 100 / lines).toInt()
                    else 0
                uiState.message = "Restoring Data Pribadi...$pg%"
                stateLiveData.postValue(uiState)
                showNotification("Restoring Data Pribadi...$pg%", pg)
            }

            // Quote characters are removed from every field after splitting, so only a backtick
            // marks a row for deletion here.
            val propertiesSplit = line.split(",", ignoreCase = false)
                .map { s -> s.replace("\"", "") }
            // Nine or more comma-separated fields are required; shorter lines are skipped.
            if (propertiesSplit.size >= 9) {
                if (line.contains("`")) {
                    debug("RestoringDataPribadi AddForDelete : ${propertiesSplit[0]} ")
                    unusedData.add(ApiConfig.regex.replace(propertiesSplit[0], ""))
                } else {
                    // The key loses *, # and . characters, and an @ is appended when the original
                    // key has none, so AB*12.3 becomes AB123@.
                    var nopol = propertiesSplit[0].trim().replace("[*#.]".toRegex(), "")
                    if (!propertiesSplit[0].trim()
                            .contains("@".toRegex())
                    ) {
                        nopol = "${propertiesSplit[0].trim().replace("[*#.]".toRegex(), "")}@"
                    }
                    // The quote-free line minus the key prefix forms the payload; the split fields
                    // are quote-free too, so the prefix matches even when the key was quoted.
                    var data = line.replace("\"", "")
                        .removePrefix(propertiesSplit[0] + ",")
                    data = UnitEntityMapper.map(data)
                    if (nopol.isNotEmpty() && data.isNotEmpty()) {
                        // cv is cleared before each row here, although all three columns are set
                        // again anyway.
                        cv.clear()
                        cv.put("a", nopol.trim())
                        cv.put("b", data)
                        cv.put("c", "")
                        db.insertWithOnConflict("DataEntity",
                            null,
                            cv,
                            SQLiteDatabase.CONFLICT_REPLACE)
                    }
                }
            } else {
                debug("Skipped $line")
            }

            line = reader.readLine()
        }
        reader.close()

        if (unusedData.isNotEmpty()) {
            uiState.currentProgress = uiState.totalProgress
            stateLiveData.postValue(uiState)
            unusedData.chunked(500).forEach { keys ->
                val placeholders = keys.joinToString(",") { "?" }
                db.delete("DataEntity", "a in ($placeholders)", keys.toTypedArray())
            }
        }

        uiState.message = "Restoring Data Pribadi ...100%"
        showNotification("Restoring Data Pribadi...100%", 100)
        stateLiveData.postValue(uiState)

        db.run {
            setTransactionSuccessful()
            endTransaction()
        }
        debug("DataPribadi Terpasang")
        // The first completed restore also writes a master-data backup, and the flag then stops
        // later restores from doing so.
        if (pref.getBoolean(PREF_BACKUP_FIRST, true)) {
            repository.backupMasterData()
            pref.edit().putBoolean(PREF_BACKUP_FIRST, false).commit()
        }
    }

    /**
     * Extracts the first entry of the downloaded zip into the cache directory and returns it. It
     * returns null when the archive cannot be opened or has no entries, or when the extracted file
     * is missing. Exceptions are caught and logged to Crashlytics.
     */
    private fun extractFile(outputFile: File): File? {
        return try {
            val zipFile = ZipFile(outputFile)
            val fileMD5 = outputFile.md5()
            val zipMD5 = zipFile.file.md5()
            debug("CHECK_MD5_ZIP : file: $fileMD5 , ZIP : $zipMD5")
            // Only the first header is used; any other entries in the archive are ignored.
            if (zipFile.fileHeaders.isNotEmpty()) {
                val newFile = File(applicationContext.cacheDir,
                    (zipFile.fileHeaders[0] as FileHeader).fileName)
                debug("extracting file...: $newFile")
                // extractFile takes the entry name and a destination directory; newFile is built
                // from the same two parts, so it points at the extracted file.
                zipFile.extractFile(newFile.name, applicationContext.cacheDir.absolutePath)
                newFile
            } else {
                Crashlytics.log("Extracting zip error : zipFile.fileHeaders isEmpty")
                null
            }

        } catch (e: Exception) {
            debug("Extracting file ${outputFile.absolutePath} error : ${e.message}")
            Crashlytics.log("Extracting zip ${outputFile.absolutePath} error : ${e.message}")
            null
        }.let {
            if (it == null) {
                null
            } else if (it.exists()) {
                it
            } else {
                null
            }
        }
    }

    /**
     * Shows progress under NOTIF_ID; infinite true gives an indeterminate bar that ignores pg. The
     * icon and ongoing flag are set again because a done notification on the shared builder
     * changes them.
     */
    private fun showNotification(message: String = "Downloading...", pg: Int, infinite: Boolean = false) {
        notifBuilder
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(true)
            .setProgress(100, pg, infinite)
            .setContentText(message)
        notificationManager?.notify(NOTIF_ID, notifBuilder.build())
    }

    /**
     * Replaces the progress notification with a dismissible one under id 5, stores the message in
     * prefData, then sends a local broadcast whose action is the same key string, so an in-app
     * receiver can read the latest message.
     */
    private fun showDoneNotification(message: String) {
        notificationManager?.cancel(NOTIF_ID)
        notifBuilder
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setOngoing(false)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setProgress(0, 0, false)
            .setContentText(message)
        notificationManager?.notify(5, notifBuilder.build())
        // commit() completes before the broadcast is sent, so a receiver that reads the preference
        // gets this message.
        prefData.edit().putString("djwkjbcwkjbkcjkwjkc", message).commit()
        LocalBroadcastManager.getInstance(applicationContext)
            .sendBroadcast(Intent("djwkjbcwkjbkcjkwjkc"))
    }

    /**
     * Called when WorkManager stops the work, for example on lost constraints or cancellation. Any
     * LiveData still in state 1 is switched to state 2 with success false, so observers see the
     * run end, and the progress notification is removed.
     */
    override fun onStopped() {
        debug("Stopped.")
        stateLiveData.value?.let {
            if (it.state == 1) {
                it.state = 2
                it.success = false
                it.message = "Service stoped"
                stateLiveData.postValue(it)
                Crashlytics.log("DataSyncWorker stoped while state is loading")
            }
        }
        commitStateLiveData.value?.let {
            if (it.state == 1) {
                it.state = 2
                it.success = false
                it.message = "Service stoped"
                commitStateLiveData.postValue(it)
                Crashlytics.log("DataSyncWorker stoped while commitState is loading")
            }
        }
        super.onStopped()
        notificationManager?.cancel(NOTIF_ID)
    }

    /**
     * Discards its message, so no debug call in this class produces output.
     */
    private fun debug(msg: String) {}
}
