/*
 * Reacts to each AppVersion the activity observes: when the reported version number is above 68,
 * it shows a non-cancellable update alert whose only button closes the activity and opens the
 * app's store listing.
 */
package dtm.app.mobil.screen.main

import android.content.Intent
import android.net.Uri

import androidx.lifecycle.Observer

import dtm.app.mobil.data.model.AppVersion

import org.jetbrains.anko.alert

class MainActivityAppVersionObserver(private val activity: MainActivity) : Observer<AppVersion> {
    override fun onChanged(appVersion: AppVersion?) {
        // A null AppVersion or a null versi does nothing, and so does any version of 68 or lower.
        appVersion?.versi?.let {
            // A version newer than 68 requires the user to update
            if (68 < it) {
                activity.alert {
                    title = "Update Diperlukan"
                    message = "Versi aplikasi yang anda gunakan sudah kadaluarsa\nSilakan update aplikasi anda"
                    // With cancelling disabled, the only way out is the Ok button.
                    isCancelable = false
                    positiveButton("Ok") {
                        activity.finish()
                        val appPackageName = activity.packageName
                        val uri = Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        // The store view is started in its own task because the activity has
                        // already been told to finish.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        activity.startActivity(intent)
                    }
                    show()
                }
            }
        }
    }
}
