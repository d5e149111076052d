/*
 * Tests the personal-data tab: import from a CSV picked through DocPickerActivity, backup and
 * restore, and deleting a unit with a report to the backend. WorkManager is set up for tests on a
 * single background thread, so the workers really run off the main thread. For that reason
 * assertions wait with idleUntil instead of expecting results at once. Rows are written straight
 * into DataEntity, with the plate in a and the comma-separated record in b, and read back sorted
 * by plate. The local BackendServer collects reported deletions in server.deleted, which the last
 * test checks.
 */
package dtm.app.mobil.screen.mydata

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import backend.BackendServer
import dtm.app.mobil.R
import dtm.app.mobil.common.docpicker.DocPickerActivity
import dtm.app.mobil.data.db.SqliteHelper
import dtm.app.mobil.screen.importdata.ImportWorker
import dtm.app.mobil.screen.main.MainActivity
import dtm.app.mobil.worker.BackUpMyDataWorker
import dtm.app.mobil.worker.UploadDeletedWorker
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.Executors
import dtm.app.mobil.idleUntil
import dtm.app.mobil.signIn

@RunWith(RobolectricTestRunner::class)
class MyDataFragmentTest {
    companion object {
        val server = BackendServer()
        val pool = Executors.newSingleThreadExecutor()
        @BeforeClass @JvmStatic fun up() { System.setProperty("dtm.backend.url", "http://127.0.0.1:${server.start()}/") }
        @AfterClass @JvmStatic fun down() { server.stop(); pool.shutdown() }
    }

    private val ctx = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()

    @Before fun setUp() {
        signIn()
        // A background executor, as on a device: the workers run off the main thread
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(pool).build())
        // Re-initialised with this test's application before any row is written.
        SqliteHelper.reInit(ctx)
        // Reported as mounted because the backup tests read and write files under
        // getExternalStorageDirectory().
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        ImportWorker.getProgress().value = null // the last test's result is not this one's
    }

    // ImportWorker's progress outlives the test: the screen stops observing it
    @After fun tearDown() { if (::controller.isInitialized) controller.destroy() }

    /**
     * Insert by position, so the table must have exactly the columns a, b and c in that order.
     * Except for the plate, leasing and model, every field has the same fixed value.
     */
    private fun row(nopol: String, lesing: String = "BCA", mobil: String = "AVANZA") =
        SqliteHelper.getDataBase().execSQL("INSERT INTO DataEntity VALUES(?,?,'')", arrayOf(nopol, "$mobil,$lesing,1,2,JKT,NAMA,NK,NS"))

    private fun nopols() = SqliteHelper.getDataBase().rawQuery("SELECT a FROM DataEntity ORDER BY a", null)
        .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }

    /**
     * Builds MainActivity, switches to the mydata tab and idles so that R.id.container holds the
     * MyDataFragment. It also sets controller, which tearDown destroys.
     */
    private fun open(): MyDataFragment {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_mydata
        shadowOf(Looper.getMainLooper()).idle()
        return activity.supportFragmentManager.findFragmentById(R.id.container) as MyDataFragment
    }

    private fun MyDataFragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()
    private fun MyDataFragment.count() = requireView().findViewById<RecyclerView>(R.id.rvMyData).adapter!!.itemCount
    /**
     * Presses the positive button of the most recent dialog; a dialog must already be showing.
     */
    private fun ya() = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()

    @Test fun importFromDocPickerAddsRowsSkipsShortAndDeletesBacktickRow() {
        // These rows exist before the import, so the file's effect on them can be checked.
        row("B1@"); row("B2@")
        val csv = File(ctx.filesDir, "in.csv").apply {
            // The header line is skipped. A2@ has only three fields and is not imported. The line
            // starting with a backtick deletes B1@. A1@ and A3@ are added, leaving A1@, A3@ and
            // B2@.
            writeText("nopol,mobil,lesing,overdue,saldo,cabang,nama,noka,nosin\nA1@,XENIA,ADIRA,1,2,JKT,AMIR,NK1,NS1\n" +
                "A2@,SHORT,ROW\n`B1@,,,,,,,,\nA3@,JAZZ,BCA,1,2,BDG,BUDI,NK3,NS3")
        }
        val f = open()
        f.requireView().findViewById<TextView>(R.id.btnImport).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(DocPickerActivity::class.java.name, picker.intent.component!!.className)
        // Delivers the picker's result as if the user had chosen the file; the fragment imports
        // from the path extra.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra("path", csv.path))
        idleUntil { f.text(R.id.textProgress) == "Berhasil" }
        assertEquals(csv.path, f.text(R.id.textFilePath))
        assertEquals(2, ImportWorker.getProgress().value!!.state)
        assertEquals(listOf("A1@", "A3@", "B2@"), nopols())
        // The plate is kept only in column a, and b holds the remaining eight fields.
        assertEquals("XENIA,ADIRA,1,2,JKT,AMIR,NK1,NS1", SqliteHelper.getDataBase().rawQuery("SELECT b FROM DataEntity WHERE a='A1@'", null).use { it.moveToFirst(); it.getString(0) })
        // The list reloads after the import and shows all three rows.
        idleUntil { f.count() == 3 }
    }

    @Test fun importOfMissingOrUnreadableFileReportsFailure() {
        val f = open()
        // A missing file ends with a failure message in the progress text and an alert, which ya()
        // dismisses.
        f.importData(File(ctx.filesDir, "none.csv").path)
        idleUntil { f.text(R.id.textProgress).startsWith("Gagal\nGagal. File") }
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        ya()
        // The same failure path is reached through a directory path. This time the check is on the
        // worker's progress value rather than on the screen.
        f.importData(ctx.filesDir.path) // a folder: reading it fails
        idleUntil { ImportWorker.getProgress().value!!.run { state == 2 && !success && message.startsWith("Gagal\n") } }
    }

    @Test fun backupHoldsPersonalRowsAndRestoreBringsThemBack() {
        // Only P1@ and P2@ reach the backup. P3@, whose model is empty, and N1, which has no @
        // suffix, are left out.
        row("P1@"); row("P2@", lesing = "ADIRA"); row("P3@", mobil = ""); row("N1")
        // The worker is run directly in a coroutine, not through WorkManager, so the file exists
        // once this returns.
        runBlocking { TestListenableWorkerBuilder<BackUpMyDataWorker>(ctx).build().doWork() }
        @Suppress("DEPRECATION") val backup = File(Environment.getExternalStorageDirectory(), "DtmBackup/auto_backup.csv")
        // The backup opens with a title line; each row then holds the plate, the record and six
        // empty fields.
        assertEquals(listOf("Data pribadi", "P1@,AVANZA,BCA,1,2,JKT,NAMA,NK,NS,,,,,,", "P2@,AVANZA,ADIRA,1,2,JKT,NAMA,NK,NS,,,,,,"), backup.readLines())
        SqliteHelper.getDataBase().delete("DataEntity", null, null)
        val f = open()
        // Restore asks for confirmation first; the idle lets the dialog show before ya() confirms
        // it.
        f.requireView().findViewById<TextView>(R.id.btnRestore).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        ya()
        idleUntil { f.count() == 2 }
        assertEquals(listOf("P1@", "P2@"), nopols())
    }

    @Test fun deleteRemovesRowAndReportsItToBackend() {
        row("D1@"); row("D2@")
        val f = open()
        // Waits for the two inserted rows to be listed, so that the list's children exist.
        idleUntil { f.count() == 2 }
        val rv = f.requireView().findViewById<RecyclerView>(R.id.rvMyData)
        val network = shadowOf(ctx.getSystemService(ConnectivityManager::class.java))
        // With no network the delete is refused with a toast.
        network.setActiveNetworkInfo(null)
        rv.getChildAt(0).performLongClick()
        ya()
        idleUntil { ShadowToast.getTextOfLatestToast() == "Tidak ada koneksi internet" }
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true))
        // D1@ is removed behind the screen's back, so deleting the first row fails and the list
        // keeps two items.
        SqliteHelper.getDataBase().delete("DataEntity", "a = ?", arrayOf("D1@"))
        rv.getChildAt(0).performLongClick()
        ya()
        idleUntil { ShadowToast.getTextOfLatestToast() == "Gagal menghapus data" }
        assertEquals(2, f.count())
        // Deleting D2@ succeeds. The list drops to one item while the table is already empty.
        rv.getChildAt(1).performLongClick()
        ya()
        idleUntil { ShadowToast.getTextOfLatestToast() == "Data berhasil dihapus" }
        assertEquals(1, f.count())
        assertEquals(emptyList<String>(), nopols())
        @Suppress("DEPRECATION") val master = File(Environment.getExternalStorageDirectory(), "DtmBackup/Data_Pribadi_Master.csv")
        // The master file is rewritten and holds only its title line once no personal rows remain.
        idleUntil { master.readLines() == listOf("Data pribadi master") }
        val wm = WorkManager.getInstance(ctx)
        // Exactly one UploadDeletedWorker is queued, tagged with its class name. It waits on
        // constraints, so the test marks them met to let it run.
        val work = wm.getWorkInfosByTag(UploadDeletedWorker::class.java.name).get().single()
        WorkManagerTestInitHelper.getTestDriver(ctx)!!.setAllConstraintsMet(work.id)
        // The backend must receive the deleted plate together with its leasing.
        idleUntil { server.deleted.any { it["nopol"] == "D2@" && it["lesing"] == "BCA" } }
    }
}
