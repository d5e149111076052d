/*
 * Runs MainActivity against one BackendServer shared by the whole class, whose URL is set once
 * before any test. Each test installs a synchronous WorkManager and resets the server's app
 * version to 68, then signs in or remembers a user and starts the activity. The tests cover:
 * expired, nearly expired and remembered-but-signed-out accounts; the automatic time check; menu
 * actions; news and sync messages; and the root warning.
 */
package dtm.app.mobil.screen.main

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.robolectric.RuntimeEnvironment
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import backend.BackendServer
import com.scottyab.rootbeer.RootBeer
import dtm.app.mobil.data.db.AuthHelper
import dtm.app.mobil.data.db.LastAuth
import dtm.app.mobil.data.model.ProgressUiState
import dtm.app.mobil.data.model.UiState
import dtm.app.mobil.data.session.UserSession
import dtm.app.mobil.getPreferences
import dtm.app.mobil.putValue
import dtm.app.mobil.worker.DataSyncWorkerSqlite
import org.jetbrains.anko.AnkoAsyncContext
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowProcess
import java.lang.ref.WeakReference
import dtm.app.mobil.idleUntil
import dtm.app.mobil.shown
import dtm.app.mobil.signIn

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object {
        /**
         * Lives in the companion, so it is started and stopped once for all tests rather than per
         * test.
         */
        private val backend = BackendServer()
        private const val DAY = 86_400_000L

        @BeforeClass @JvmStatic
        fun startBackend() = System.setProperty("dtm.backend.url", "http://127.0.0.1:${backend.start()}/").let { }

        @AfterClass @JvmStatic
        fun stopBackend() = backend.stop()
    }

    private val context = RuntimeEnvironment.getApplication() as Context

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Reset every time because one test raises the version to 69 to get the update dialog.
        backend.appVersion = 68
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun start(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { idle() }

    private fun dialog(title: String) = shown { shadowOf(it).title?.toString() == title }

    private fun click(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        idle()
    }

    private fun message(dialog: AlertDialog) = shadowOf(dialog).message.toString()

    private fun syncEnqueued() = WorkManager.getInstance(context).getWorkInfosForUniqueWork("data_sync").get().isNotEmpty()

    @Test
    fun expiredAccountStopsAtTheDialogAndCloseSignsOut() {
        // A negative period puts the expiry one day in the past.
        signIn(-DAY)
        val activity = start()
        assertTrue(activity.supportFragmentManager.findFragmentById(dtm.app.mobil.R.id.container) is MainFragment)
        val expired = dialog("Masa Aktif Habis")
        assertTrue(message(expired).startsWith("Masa aktif anda telah berakhir pada "))
        assertFalse("no sync for an expired account", syncEnqueued())
        click(expired, AlertDialog.BUTTON_POSITIVE)
        idle()
        assertNull(UserSession(context).user)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun expiredAccountActivationSendsTheEmailThenSignsOut() {
        signIn(-DAY)
        val activity = start()
        click(dialog("Masa Aktif Habis"), AlertDialog.BUTTON_NEUTRAL)
        // The activation link carries the email URL-encoded, with "@" written as %40.
        assertTrue(shadowOf(activity).nextStartedActivity.data.toString().contains("budi%40dtm.local"))
        assertNull(UserSession(context).user)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun activeAccountInItsLastDaysIsWarnedAndSyncs() {
        // 60 seconds short of three days still reads "3 hari lagi", so a partial day counts as a
        // whole one.
        signIn(3 * DAY - 60_000)
        backend.appVersion = 69
        val activity = start()
        assertTrue(message(dialog("MASA TENGGANG")).startsWith("3 hari lagi"))
        assertTrue(syncEnqueued())
        DataSyncWorkerSqlite.stateLiveData.value = ProgressUiState(1, "", false)
        // The loading dialog follows the commit state: it shows while the value is 1 and hides
        // once it is 0.
        DataSyncWorkerSqlite.commitStateLiveData.value = UiState(1, "", false)
        assertTrue(activity.loadingDialog.isShowing)
        DataSyncWorkerSqlite.commitStateLiveData.value = UiState(0, "", false)
        assertFalse(activity.loadingDialog.isShowing)
        idleUntil { ShadowDialog.getShownDialogs().any { it.isShowing && shadowOf(it as AlertDialog).title == "Update Diperlukan" } }
        click(dialog("Update Diperlukan"), AlertDialog.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
        // Updating finishes the activity and opens a link ending with the app's id.
        assertTrue(shadowOf(activity).nextStartedActivity.data.toString().endsWith("id=dtm.app.mobil"))
    }

    @Test
    fun manualDateSettingAsksForAutomaticTime() {
        signIn(30 * DAY)
        // Automatic time switched off makes the Info dialog ask for it before anything else; no
        // sync is queued until then.
        Settings.Global.putInt(context.contentResolver, Settings.Global.AUTO_TIME, 0)
        val activity = start()
        click(dialog("Info"), AlertDialog.BUTTON_POSITIVE)
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_DATE_SETTINGS, settings.intent.action)
        assertFalse(syncEnqueued())
        Settings.Global.putInt(context.contentResolver, Settings.Global.AUTO_TIME, 1)
        // Returning from date settings with automatic time on runs the checks again, and that is
        // when sync is queued.
        shadowOf(activity).receiveResult(settings.intent, 0, null)
        assertTrue("the checks run again on return", syncEnqueued())
    }

    @Test
    fun rememberedSignInWithoutSessionAsksForActivation() {
        // A remembered sign-in with no session user.
        AuthHelper.insertOrUpdateLastAuth(LastAuth("sari@dtm.local", "rahasia"))
        val activity = start()
        val activation = shown { it.getButton(AlertDialog.BUTTON_NEUTRAL).text == "AKTIFKAN" }
        assertTrue(message(activation).contains("sari@dtm.local"))
        click(activation, AlertDialog.BUTTON_NEUTRAL)
        val chat = shadowOf(activity).nextStartedActivity
        // The activation opens a chat intent bound to one package, whose data has the email but
        // not the password.
        assertEquals("com.whatsapp", chat.`package`)
        assertTrue(chat.data.toString().contains("sari%40dtm.local"))
        assertFalse(chat.data.toString().contains("rahasia"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun menuActions() {
        signIn(30 * DAY)
        val activity = start()
        val shadow = shadowOf(activity)
        shadow.clickMenuItem(2)
        // The profile shows the expiry in a readable form rather than raw trailing digits.
        assertFalse(message(dialog("Profil")).matches(Regex("(?s).*Aktif sampai: \\d+$")))
        shadow.clickMenuItem(1)
        click(dialog("Hubungi Admin"), AlertDialog.BUTTON_NEGATIVE)
        assertNull("Batal opens nothing", shadow.nextStartedActivity)
        // The restart must clear this preference, start ACTION_MAIN and kill the process.
        putValue(getPreferences(), "listMode", 2)
        shadow.clickMenuItem(5)
        click(dialog("Restart Aplikasi?"), AlertDialog.BUTTON_POSITIVE)
        idleUntil { activity.isFinishing }
        assertFalse(getPreferences().contains("listMode"))
        assertEquals(Intent.ACTION_MAIN, shadow.nextStartedActivity.action)
        assertTrue("a new process writes the settings anew", ShadowProcess.wasKilled(android.os.Process.myPid()))
        signIn(-DAY)
        // Item 6 clears the session.
        shadow.clickMenuItem(6)
        assertNull(UserSession(context).user)
    }

    @Test
    fun newsFromTheNotificationAndSyncMessagesAreShown() {
        signIn()
        getPreferences().edit().putString("berita", """{"data":{"title":"Info","body":"Data baru tersedia"}}""").commit()
        val activity = start(Intent(context, MainActivity::class.java).putExtra("berita", true))
        val news = dialog("Info")
        assertEquals("Data baru tersedia", message(news))
        click(news, AlertDialog.BUTTON_POSITIVE)
        assertFalse(news.isShowing)
        // The message is stored in a private preference file first, and the local broadcast then
        // makes the activity show it in a dialog.
        activity.getSharedPreferences("uvsbsyrrb", Context.MODE_PRIVATE).edit().putString("djwkjbcwkjbkcjkwjkc", "Data selesai dipasang").commit()
        LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("djwkjbcwkjbkcjkwjkc"))
        idle()
        shown { message(it) == "Data selesai dipasang" }
    }

    @Test
    fun rootedDeviceWarnsLowLevelUsersOnly() {
        signIn()
        val activity = start()
        // Reports the device as rooted without any real check.
        val rooted = object : RootBeer(activity) {
            override fun isRootedWithoutBusyBoxCheck() = true
        }
        fun warnings(level: String): Int {
            signIn(DAY, level)
            MainActivityCheckRoot(activity, rooted)(AnkoAsyncContext(WeakReference(activity)))
            idle()
            // Shown dialogs add up across calls, so this is a running total of warning dialogs.
            return ShadowDialog.getShownDialogs().count { shadowOf(it as AlertDialog).title == "Peringatan" }
        }
        val before = warnings("3")
        // A level "1" user adds exactly one warning to the count left after the level "3" check.
        assertEquals(before + 1, warnings("1"))
    }
}
