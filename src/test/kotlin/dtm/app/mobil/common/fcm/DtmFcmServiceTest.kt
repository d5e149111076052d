/*
 * Sends messages to DtmFcmService by building the service with an intent whose extras play the
 * message data, then running one start command. Results are checked in posted notifications, the
 * "data_sync" unique work, the stored session user and token, the default preferences and the
 * DataEntity table. setUp installs a WorkManager with a synchronous executor, so enqueued work can
 * be seen as soon as send returns.
 */
package dtm.app.mobil.common.fcm

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.FirebaseMessaging
import dtm.app.mobil.BackgroundRunner
import dtm.app.mobil.data.db.SqliteHelper
import dtm.app.mobil.data.model.UserModel
import dtm.app.mobil.data.session.UserSession
import dtm.app.mobil.screen.main.MainActivity
import dtm.app.mobil.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class DtmFcmServiceTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every read fetches the preferences again and sees writes made by the service.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(ctx)
    private fun notes() = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications

    private fun send(vararg extras: Pair<String, String>, action: String = "com.google.firebase.MESSAGING_EVENT") {
        val intent = Intent(action).apply { extras.forEach { putExtra(it.first, it.second) } }
        // startCommand(0, 1) passes flags 0 and start id 1; the extras are all strings.
        Robolectric.buildService(DtmFcmService::class.java, intent).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @Test
    fun onlyDefaultTypeWithDataPostsNotification() {
        send()
        // A message with no extras and one of another type post nothing; only the "default" type
        // with a message does.
        send("type" to "other", "message" to "x")
        assertTrue(notes().isEmpty())
        send("type" to "default", "message" to "Halo")
        assertEquals("Halo", shadowOf(notes().single()).contentText)
    }

    @Test
    fun code1StartsSync() {
        send("code" to "1")
        assertEquals(1, WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("data_sync").get().size)
    }

    @Test
    fun code3ReplacesOnlyAStoredUser() {
        val session = UserSession(ctx)
        // With no stored user, a code 3 message changes nothing: the user stays null and
        // "remainingDay" is still absent, which the -1 default shows.
        send("code" to "3", "user" to """{"nama":"Baru"}""")
        assertNull(session.user)
        assertEquals(-1, prefs.getInt("remainingDay", -1))
        session.user = UserModel(nama = "Lama")
        // Once a user is stored, the JSON in "user" replaces it and "remainingDay" is set to 0.
        send("code" to "3", "user" to """{"nama":"Baru"}""")
        assertEquals("Baru", session.user!!.nama)
        assertEquals(0, prefs.getInt("remainingDay", -1))
    }

    @Test
    fun code4DeletesRowsContainingNopol() {
        val db = SqliteHelper.getDataBase()
        listOf("B1234X", "AB1234", "D999").forEach { db.execSQL("INSERT INTO DataEntity VALUES (?, '', '')", arrayOf(it)) }
        fun left() = db.rawQuery("SELECT a FROM DataEntity ORDER BY a", null).use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }
        // An empty nopol removes none of the three rows.
        send("code" to "4", "nopol" to "")
        // Waiting on an empty BackgroundRunner task gives the deletion the service started time to
        // finish before the table is read.
        BackgroundRunner.run {}.get()
        assertEquals(3, left().size)
        // "1234" removes every row whose key contains it: B1234X and AB1234, which leaves D999.
        send("code" to "4", "nopol" to "1234")
        BackgroundRunner.run {}.get()
        assertEquals(listOf("D999"), left())
    }

    @Test
    fun code5StoresAndShowsNews() {
        signIn()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The MainActivity is signed in and running, so the news also opens a dialog there,
        // besides the notification and the stored JSON with id 7.
        send("code" to "5", "id" to "7", "title" to "Info", "body" to "Isi berita")
        assertEquals("Isi berita", shadowOf(notes().single()).contentText)
        assertTrue(prefs.getString("berita", "")!!.contains("\"id\":7"))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Isi berita", shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Closing the news dialog leaves the activity running.
        assertTrue(!dialog.isShowing && !activity.isFinishing)
    }

    @Test
    fun newTokenIsStoredAndTopicSubscribed() {
        // The token arrives as an extra under the new-token action.
        send("token" to "tok1", action = "com.google.firebase.messaging.NEW_TOKEN")
        assertEquals("tok1", UserSession(ctx).fcmToken)
        assertTrue("dtm_app_mobil" in FirebaseMessaging.getInstance().topics)
    }
}
