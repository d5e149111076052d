/*
 * Dismisses the restart confirmation without touching preferences or the app state.
 */
package dtm.app.mobil.screen.main

import android.content.DialogInterface

internal object RestartCancel : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        dialog.dismiss()
    }
}
