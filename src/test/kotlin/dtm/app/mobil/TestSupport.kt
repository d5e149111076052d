package dtm.app.mobil

import android.Manifest
import android.app.AlertDialog
import android.os.Looper
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import dtm.app.mobil.data.model.UserModel
import dtm.app.mobil.data.session.UserSession
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Runs the main looper until [done] holds, for at most five seconds; fails if it never does. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    do {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    } while (System.currentTimeMillis() < end)
    throw AssertionError("timed out")
}

/** The last dialog still showing that [match] accepts. */
fun shown(match: (AlertDialog) -> Boolean) =
    ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last { it.isShowing && match(it) }

/**
 * Signs in a user whose account is active for [activeFor] ms more and who has allowed the storage,
 * on a test WorkManager that runs work at once.
 */
fun signIn(activeFor: Long = 30 * 86_400_000L, level: String = "0") {
    val context = RuntimeEnvironment.getApplication()
    shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    UserSession(context).user = UserModel(email = "budi@dtm.local", nama = "Budi", level = level,
        aktifSampai = (System.currentTimeMillis() + activeFor).toString())
}
