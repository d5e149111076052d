/*
 * Confirms a restart. It dismisses the dialog, then, in a coroutine tied to the activity's
 * lifecycle, clears preferences, restarts the application and finishes this activity.
 */
package dtm.app.mobil.screen.main

import android.content.DialogInterface

import androidx.lifecycle.lifecycleScope

import dtm.app.mobil.clearPreferences
import dtm.app.mobil.restartApplication

import kotlinx.coroutines.launch

internal class RestartConfirm(val activity: MainActivity
) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        dialog.dismiss()
        // Because the work is launched in lifecycleScope, these steps are cancelled if the
        // activity is destroyed first.
        activity.lifecycleScope.launch {
            activity.clearPreferences()
            activity.restartApplication()
            activity.finish()
        }
    }
}
