/*
 * Singleton dialog callback that simply dismisses whatever dialog it is handed.
 */
package dtm.app.mobil.screen.main

import android.content.DialogInterface

internal object DismissDialogAction : (DialogInterface) -> Unit {
    override fun invoke(d: DialogInterface) {
        d.dismiss()
    }
}
