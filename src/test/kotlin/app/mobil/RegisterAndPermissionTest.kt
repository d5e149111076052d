/*
 * Robolectric tests that cover four areas: registering a new user against a local BackendServer,
 * how mappingResponse treats a success with no data, the PermissionChecker request flows, and a
 * Room table and settings sheet. The permission tests share one host activity and the `final`
 * callback, which stores its outcome in `result`. `answer` plays the system's reply to the request
 * on record, and `finished` compares the stored outcome. So each test must start a request first,
 * answer it only if it reached the system, and then assert.
 */
package app.mobil

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_CONTACTS
import android.app.AlertDialog
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.room.Room
import app.mobil.common.permissionx.PermissionChecker
import app.mobil.screen.register.RegisterActivity
import backend.BackendServer
import dtm.app.mobil.R
import dtm.app.mobil.data.db.AppDatabase
import dtm.app.mobil.data.db.AuthHelper
import dtm.app.mobil.data.db.LastAuth
import dtm.app.mobil.data.db.entity.AppEntity
import dtm.app.mobil.data.model.UserModel
import dtm.app.mobil.data.remote.mappingResponse
import dtm.app.mobil.data.remote.response.BaseResponse
import io.reactivex.Single
import dtm.app.mobil.screen.main.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import dtm.app.mobil.idleUntil
import dtm.app.mobil.shown
import dtm.app.mobil.signIn
import dtm.app.mobil.data.session.UserSession

@RunWith(RobolectricTestRunner::class)
class RegisterAndPermissionTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Idling runs the work posted to the main thread, so callbacks and dialog clicks take effect
     * before the next assertion.
     */
    private val looper = shadowOf(Looper.getMainLooper())
    /**
     * Lazy, so the activity is built only in tests that use it; the registration and Room tests
     * never create it.
     */
    private val activity by lazy { Robolectric.buildActivity(FragmentActivity::class.java).setup().get() }
    /**
     * Stays null until `final` runs, so a flow that never finishes fails the comparison in
     * `finished`.
     */
    private var result: List<Any>? = null

    private fun request(vararg p: String) = PermissionChecker.newRequest(activity).request(*p)
    /**
     * All three values go into one list, so a single assertion checks them all; granted is
     * compared as a set and denied as an ordered list.
     */
    private fun finished(all: Boolean, granted: Set<String>, denied: List<String>) = assertEquals(listOf(all, granted, denied), result)
    /**
     * An extension lambda on PermissionBuilder, matching the callback that requestPermissions
     * takes; it turns granted into a set so order does not matter there.
     */
    private val final: app.mobil.common.permissionx.PermissionBuilder.(Boolean, List<String>, List<String>) -> Unit =
        { all, granted, denied -> result = listOf(all, granted.toSet(), denied) }

    /** The system's answer to the last request, [results] in its order. */
    private fun answer(vararg results: Int) {
        // Reads the request the shadow recorded; this must follow a request that actually went to
        // the system.
        val req = shadowOf(activity).lastRequestedPermission
        // Needs one result per requested permission, in the same position; with fewer results the
        // lookup runs past the end of the array.
        req.requestedPermissions.forEachIndexed { i, p ->
            if (results[i] == PERMISSION_GRANTED) shadowOf(app).grantPermissions(p) else shadowOf(app).denyPermissions(p)
        }
        // The activity receives the reply as the platform would deliver it, with the recorded
        // request code.
        activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results)
        looper.idle()
    }

    private fun clickDialog(button: Int) = clickDialog(ShadowAlertDialog.getLatestAlertDialog(), button)

    private fun clickDialog(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        looper.idle()
    }

    @Test
    fun newUserRegistersOnTheFormAndLandsBehindTheAccountCheck() {
        val server = BackendServer()
        // setProperty returns the previous value, which the finally block restores so later tests
        // see the old URL.
        val old = System.setProperty("dtm.backend.url", "http://127.0.0.1:${server.start()}/")
        try {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // A new user is sent from MainActivity to the register form, so the form is built from
            // the intent MainActivity started.
            val form = Robolectric.buildActivity(RegisterActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
            assertTrue(main.isFinishing)
            fun submit(vararg fields: Pair<Int, String>) {
                fields.forEach { (id, text) -> form.findViewById<EditText>(id).setText(text) }
                form.findViewById<View>(R.id.btnRegister).performClick()
            }
            // Email is left out on purpose; the first submit must stop at the validation toast.
            // The other fields stay filled, so the second submit only adds the email.
            submit(R.id.etName to "Budi", R.id.etPassword to "rahasia", R.id.etPhone to "0812", R.id.etCity to "Bandung")
            idleUntil { ShadowToast.getTextOfLatestToast() == "Email wajib diisi" }
            submit(R.id.etEmail to "budi@x.id")
            // Registration goes through the server, so the test waits until the form closes and
            // the last sign-in has been stored.
            idleUntil { form.isFinishing && AuthHelper.getLastAuth().email != null }
            // single() fails unless exactly one registration reached the server; the city is sent
            // under the key "kota".
            assertEquals("Bandung", server.registered.single()["kota"])
            assertEquals("budi@x.id", UserSession(app).user!!.email)
            assertEquals(LastAuth("budi@x.id", "rahasia"), AuthHelper.getLastAuth())
            // The form hands back to MainActivity through the intent it started.
            val next = Robolectric.buildActivity(MainActivity::class.java, shadowOf(form).nextStartedActivity).setup().get()
            looper.idle()
            assertFalse(next.isFinishing)
            // The freshly registered account gets the expired-account dialog, and its positive
            // button finishes the activity.
            clickDialog(shown { shadowOf(it).title == "Masa Aktif Habis" }, AlertDialog.BUTTON_POSITIVE) // Tutup
            assertTrue(next.isFinishing)
            // A fresh start with no session but a remembered sign-in shows the activation dialog,
            // whose message names the registered email.
            Robolectric.buildActivity(MainActivity::class.java).setup()
            looper.idle()
            assertTrue(shadowOf(shown { it.getButton(AlertDialog.BUTTON_NEUTRAL).text == "AKTIFKAN" }).message.contains("budi@x.id"))
        } finally {
            server.stop()
            if (old == null) System.clearProperty("dtm.backend.url") else System.setProperty("dtm.backend.url", old)
        }
    }

    @Test
    fun successWithoutDataEndsWithTheServersMessage() {
        // The response has its success flag set but null data, so the stream ends in an error that
        // carries the server's message instead of emitting a value.
        Single.just(BaseResponse<UserModel?>(true, "Terdaftar", 200, null)).compose(mappingResponse()).test()
            .assertError { it.message == "Terdaftar" }
    }

    @Test
    fun grantedPermissionsReturnAtOnce() {
        // The permission is granted before the request, so the callback runs at once and no system
        // request is recorded.
        shadowOf(app).grantPermissions(CAMERA)
        request(CAMERA).requestPermissions(final)
        finished(true, setOf(CAMERA), emptyList())
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun rationaleFirstThenAskAgain() {
        var explained: List<String>? = null
        // With this builder chain the explain callback runs before any system request; the test
        // checks this below, where no request has been recorded yet.
        request(CAMERA).setExplainReasonCallback { explained = it; showRationaleDialog(it, "Perlu kamera", "OK", "Batal") }
            .forwardToSettings().requestPermissions(final)
        assertEquals(listOf(CAMERA), explained)
        assertNull(shadowOf(activity).lastRequestedPermission)
        // Only the rationale's positive button sends the request that `answer` then replies to.
        clickDialog(AlertDialog.BUTTON_POSITIVE)
        answer(PERMISSION_GRANTED)
        finished(true, setOf(CAMERA), emptyList())
    }

    @Test
    fun deniedWithRationaleGoesToExplainThenFinishes() {
        // Only CAMERA reports that a rationale should be shown, so after the denial it is the only
        // permission passed to the explain callback.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(CAMERA, true)
        var explained: List<String>? = null
        request(CAMERA, READ_CONTACTS).setExplainReasonCallback { explained = it; showRationaleDialog(it, "Perlu", "OK", "Batal") }
            .requestPermissions(final)
        answer(PERMISSION_DENIED, PERMISSION_GRANTED)
        assertEquals(listOf(CAMERA), explained)
        // Declining the rationale ends the flow. The outcome is all false, with READ_CONTACTS
        // granted and CAMERA denied.
        clickDialog(AlertDialog.BUTTON_NEGATIVE)
        finished(false, setOf(READ_CONTACTS), listOf(CAMERA))
    }

    @Test
    fun deniedForGoodForwardsToSettings() {
        var forwarded: List<String>? = null
        // No rationale flag is set, so a denial counts as final and goes to the forward callback
        // instead of the explain callback.
        request(CAMERA).setForwardToSettingsCallback { forwarded = it; showForwardDialog(it, "Buka pengaturan", "Pengaturan", null) }
            .requestPermissions(final)
        answer(PERMISSION_DENIED)
        assertEquals(listOf(CAMERA), forwarded)
        clickDialog(AlertDialog.BUTTON_POSITIVE)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.intent.action)
        // The settings screen opens on this app's details page, using a package URI.
        assertEquals("package:dtm.app.mobil", started.intent.dataString)
        shadowOf(app).grantPermissions(CAMERA)
        // The result code passed is 0, yet the flow ends fully granted, so the outcome depends on
        // the grant state rechecked on return.
        shadowOf(activity).receiveResult(started.intent, 0, null)
        looper.idle()
        finished(true, setOf(CAMERA), emptyList())
    }

    @Test
    fun appTableInsertReadUpdateDelete(): Unit = runBlocking {
        val db = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).allowMainThreadQueries().build()
        val dao = db.appDao()
        dao.insertApp(AppEntity(1, "a", "p1"))
        dao.insertApp(AppEntity(2, "b", "p2"))
        // A second insert with key 1 replaces the first row, as the list below shows with "a2".
        dao.insertApp(AppEntity(1, "a2", "p1"))
        dao.updateApp(AppEntity(2, "b2", "p2"))
        assertEquals(listOf(AppEntity(1, "a2", "p1"), AppEntity(2, "b2", "p2")), dao.allApps())
        // Only the key matches here, but row 1 is still removed, so deletion goes by the first
        // field alone.
        dao.deleteApp(AppEntity(1, "", ""))
        assertEquals(listOf(AppEntity(2, "b2", "p2")), dao.allApps())
        // The LiveData needs an observer to load a value; the empty observer is there only for
        // that, and the test then waits for the query.
        val live = dao.getApp(2).apply { observeForever {} }
        idleUntil { live.value != null }
        assertEquals("b2", live.value!!.n)
        db.close()
    }

    @Test
    fun settingsSheetRowsAndButtonsDismissIt() {
        signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fm = main.supportFragmentManager
        fun open(): View {
            // Menu item 4 opens the sheet tagged "settings".
            main.onOptionsItemSelected(RoboMenuItem(4))
            looper.idle()
            return fm.findFragmentByTag("settings")!!.requireView()
        }
        // Each button dismisses the sheet, so it is opened again on every pass.
        for (id in listOf(R.id.close, R.id.btnClearData)) {
            open().findViewById<View>(id).performClick()
            looper.idle()
            assertNull(fm.findFragmentByTag("settings"))
        }
        val rv = open().findViewById<RecyclerView>(R.id.rv)
        assertEquals(3, rv.adapter!!.itemCount)
        // Position 1 of the three rows shows the toast naming that row and also closes the sheet.
        rv.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        looper.idle()
        assertEquals("Clicked id : Atur Ukuran Font", ShadowToast.getTextOfLatestToast())
        assertNull(fm.findFragmentByTag("settings"))
    }
}
