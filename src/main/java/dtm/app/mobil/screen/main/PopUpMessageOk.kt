/*
 * Dismisses the pop-up message dialog when OK is pressed, and does nothing more.
 */
package dtm.app.mobil.screen.main

import android.content.DialogInterface

internal object PopUpMessageOk : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        dialog.dismiss()
    }
}
