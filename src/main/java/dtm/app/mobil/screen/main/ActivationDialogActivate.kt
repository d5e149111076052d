/*
 * Handles the activation button. It closes the dialog, sends the admin a request text that embeds
 * the email, and then finishes every activity that shares this task affinity.
 */
package dtm.app.mobil.screen.main

import android.content.DialogInterface

import dtm.app.mobil.contactAdmin

internal class ActivationDialogActivate(val activity: MainActivity, val email: String, val pw: String) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        dialog.dismiss()
        activity.contactAdmin("Halo Vantara,\nSaya ingin mengAktifkan keanggotaan\nEmail : $email\n\n")
        activity.finishAffinity()
    }
}
