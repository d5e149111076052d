/*
 * Shared dialog callback that only dismisses the dialog it receives.
 */
package dtm.app.mobil.screen.main

import android.content.DialogInterface

object DismissDialogListener : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        it.dismiss()
    }
}
