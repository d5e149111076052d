/*
 * Builds an alert that cannot be cancelled and shows the given message with two exits: the
 * positive button logs out through ActivationDialogClose, and the neutral button passes the email
 * to ActivationDialogActivate.
 */
package dtm.app.mobil.screen.main

import android.content.DialogInterface

import org.jetbrains.anko.AlertBuilder

internal class ActivationDialog(val activity: MainActivity, val msg: String, val email: String, val pw: String) :
        (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.message = msg
        // With cancelling turned off, the alert can only be closed by one of its two buttons.
        builder.isCancelable = false
        builder.positiveButton("Tutup", ActivationDialogClose(activity))
        builder.neutralPressed("AKTIFKAN", ActivationDialogActivate(activity, email, pw))
        builder.show()
    }
}
