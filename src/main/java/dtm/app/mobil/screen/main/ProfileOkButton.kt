/*
 * Closes the profile alert when its Ok button is pressed.
 */
package dtm.app.mobil.screen.main

import android.content.DialogInterface

internal object ProfileOkButton : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        dialog.dismiss()
    }
}
