/*
 * Dismisses the alert, then finishes this activity together with every activity beneath it that
 * shares its task affinity.
 */
package dtm.app.mobil.screen.main

import android.content.DialogInterface

internal class ShowAlertDialogClose(
        val activity: MainActivity
) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        dialog.dismiss()
        activity.finishAffinity()
    }
}
