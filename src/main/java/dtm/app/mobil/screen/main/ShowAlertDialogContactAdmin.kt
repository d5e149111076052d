/*
 * Forwards msg to the admin. It dismisses the dialog, splits msg on commas, builds a support
 * message from the parts, then finishes the activities that share this task affinity.
 */
package dtm.app.mobil.screen.main

import android.content.DialogInterface

import dtm.app.mobil.buildSupportMessage
import dtm.app.mobil.contactAdmin

internal class ShowAlertDialogContactAdmin(
        val activity: MainActivity, val msg: String
) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        dialog.dismiss()
        // Kotlin's split keeps empty parts, so "a,b,,c" gives ["a", "b", "", "c"].
        val text = msg.split(",".toRegex()).toList()
        activity.contactAdmin(buildSupportMessage(text))
        activity.finishAffinity()
    }
}
