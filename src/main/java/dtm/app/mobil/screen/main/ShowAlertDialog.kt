/*
 * Builds an alert that cannot be cancelled, with two buttons. "Tutup" finishes the activities
 * through ShowAlertDialogClose, and "Hub Admin" forwards msg to ShowAlertDialogContactAdmin; msg
 * is not shown in the alert itself.
 */
package dtm.app.mobil.screen.main

import android.content.DialogInterface

import org.jetbrains.anko.AlertBuilder

internal class ShowAlertDialog(
        val activity: MainActivity, val msg: String
) : (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.isCancelable = false
        builder.positiveButton("Tutup", ShowAlertDialogClose(activity))
        builder.neutralPressed("Hub Admin", ShowAlertDialogContactAdmin(activity, msg))
        builder.show()
    }
}
