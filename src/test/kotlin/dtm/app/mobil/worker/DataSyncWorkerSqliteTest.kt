/*
 * Tests DataSyncWorkerSqlite against the local BackendServer: the licence check in doWork,
 * scheduling through start(), and the private install step downloadDanPasang, which is called by
 * reflection. WorkManager is set up with a synchronous executor, while each worker gets its own
 * single-thread executor. The expected table contents come from the CSV files the backend serves,
 * read from stubs/backend/data, and the file list comes from the 101_4 endpoint. Each outcome
 * message is read from the notification with id 5.
 */
package dtm.app.mobil.worker

import android.app.NotificationManager
import android.content.Context
import android.os.Environment
import androidx.core.app.NotificationCompat
import androidx.work.Configuration
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import backend.BackendServer
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import dtm.app.mobil.data.db.SqliteHelper
import dtm.app.mobil.data.model.ListData
import dtm.app.mobil.data.model.UserModel
import dtm.app.mobil.data.remote.response.BaseResponse
import dtm.app.mobil.data.session.UserSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.net.URL
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class DataSyncWorkerSqliteTest {
    companion object {
        private val backend = BackendServer()
        private lateinit var url: String

        @BeforeClass @JvmStatic
        fun startBackend() {
            url = "http://127.0.0.1:${backend.start()}/"
            System.setProperty("dtm.backend.url", url)
        }

        @AfterClass @JvmStatic
        fun stopBackend() = backend.stop()
    }

    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        SqliteHelper.getInstance()?.close() // the helper outlives the previous test's app
        SqliteHelper.reInit(ctx)
    }

    /**
     * A new worker is built for every call.
     */
    private fun worker() = TestWorkerBuilder<DataSyncWorkerSqlite>(ctx, Executors.newSingleThreadExecutor()).build()

    /**
     * Reads the 101_4 response straight from the server and parses it with Gson; data!! throws if
     * the response has no data.
     */
    private fun list(): ListData = Gson().fromJson<BaseResponse<ListData>>(URL(url + "101_4").readText(),
        object : TypeToken<BaseResponse<ListData>>() {}.type).data!!

    /**
     * Reflection is needed because downloadDanPasang is private. wipe true empties the table
     * first, as the main-data test shows.
     */
    private fun install(item: ListData.DataModel, wipe: Boolean): Boolean =
        DataSyncWorkerSqlite::class.java.getDeclaredMethod("downloadDanPasang", ListData.DataModel::class.java,
            Boolean::class.javaPrimitiveType).apply { isAccessible = true }.invoke(worker(), item, wipe) as Boolean

    private fun rows(): Map<String, String> = SqliteHelper.getDataBase().rawQuery("SELECT a, b FROM DataEntity", null)
        .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) to c.getString(1) else null }.toMap() }

    /**
     * Drops the header and skips lines starting with a backtick, which delete rows instead of
     * adding them. Each line is then mapped from the plate to the rest, matching columns a and b.
     */
    private fun csv(name: String) = File("stubs/backend/data/$name").readLines().drop(1)
        .filter { !it.startsWith("`") }.associate { it.substringBefore(",") to it.substringAfter(",") }

    private fun put(a: String, b: String) =
        SqliteHelper.getDataBase().execSQL("INSERT INTO DataEntity(a, b, c) VALUES (?, ?, '')", arrayOf(a, b))

    /**
     * Returns null if notification 5 was posted without text.
     */
    private fun notificationText() = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        .getNotification(5).extras.getString(NotificationCompat.EXTRA_TEXT)

    @Test
    fun doWorkStopsAtLicenceCheckAndStartSchedulesDataSync() {
        // With no user the worker fails outright.
        assertEquals(Result.failure(), worker().doWork()) // nobody signed in
        UserSession(ctx).user = UserModel(id = "1", email = "demo@dtm.local")
        // With a signed-in user the check leaves an aktifSampai in the past, so the worker asks
        // for a retry and installs nothing.
        assertEquals(Result.retry(), worker().doWork())
        assertTrue(UserSession(ctx).user!!.aktifSampai.toLong() < System.currentTimeMillis())
        assertTrue(rows().isEmpty())

        // start() enqueues unique work named data_sync, which stays ENQUEUED here.
        DataSyncWorkerSqlite.start()
        val infos = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("data_sync").get()
        assertEquals(WorkInfo.State.ENQUEUED, infos.single().state)
    }

    @Test
    fun mainDataWipesInstallsCsvAndRestoresPersonalBackup() {
        // OLD1 must be gone after the wipe, while the personal X@ comes back through the backup
        // restore.
        put("OLD1", "stale,,,,,,,")
        put("X@", "MOBIL X,LES,1,2,CAB,NAMA,NOKA,NOSIN")
        assertTrue(install(list().utama!!, true))
        assertEquals(csv("utama.csv") + ("X@" to "MOBIL X,LES,1,2,CAB,NAMA,NOKA,NOSIN"), rows())
        assertEquals("Data pribadi berhasil di restore", notificationText())
    }

    @Test
    fun additionalDataAddsRowsAndDeletesBacktickRows() {
        // The table ends as the rows of tambahan1.csv plus B5678DEF, which the file leaves
        // untouched.
        put("B1234ABC", "TOYOTA AVANZA,,,,,,,")
        put("B5678DEF", "HONDA JAZZ,,,,,,,")
        assertTrue(install(list().tambahan.single(), false))
        assertEquals(csv("tambahan1.csv") + ("B5678DEF" to "HONDA JAZZ,,,,,,,"), rows())
        assertEquals("Data tambahan1 telah selesai dipasang", notificationText())
    }

    @Test
    fun wrongMd5InstallsNothing() {
        // An md5 of "0" cannot match the file, so nothing is installed and the corrupt-data notice
        // is shown.
        assertFalse(install(list().tambahan.single().copy(md5File = "0"), false))
        assertTrue(rows().isEmpty())
        assertEquals("Terjadi kesalahan, data corrupt\nSedang mencoba kembali", notificationText())
    }
}
