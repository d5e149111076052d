/*
 * Handles the emulator alert's close button: it dismisses the dialog first, then calls killApp on
 * the activity.
 */
package dtm.app.mobil.screen.main

import android.content.DialogInterface

import dtm.app.mobil.killApp

internal class EmulatorDialogClose(val activity: MainActivity) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        dialog.dismiss()
        activity.killApp()
    }
}
