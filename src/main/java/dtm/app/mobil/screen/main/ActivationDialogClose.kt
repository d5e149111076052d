/*
 * Handles the close button by logging out, hiding the activity's loading dialog and then
 * dismissing this alert.
 */
package dtm.app.mobil.screen.main

import android.content.DialogInterface

internal class ActivationDialogClose(val activity: MainActivity
) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        activity.logout()
        activity.loadingDialog.hide()
        dialog.dismiss()
    }
}
