/*
 * Reacts to a failed user refresh. Only an error whose message is exactly "Loginkey ora valid"
 * ends the session; every other error is ignored.
 */
package dtm.app.mobil.screen.main

import android.widget.Toast

import androidx.work.WorkManager

internal class RefreshUserError(val activity: MainActivity) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        // The match is exact and case-sensitive, and a null message never matches.
        if (error.message == "Loginkey ora valid") {
            val toast = Toast.makeText(activity, "Login Key tidak valid, Logout...", Toast.LENGTH_SHORT)
            toast.show()
            // All WorkManager work is cancelled before the session is cleared and the user is
            // logged out.
            WorkManager.getInstance(activity).cancelAllWork()
            activity.clearSession()
            activity.logout()
        }
    }
}
