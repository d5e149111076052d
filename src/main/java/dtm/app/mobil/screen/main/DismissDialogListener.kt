package dtm.app.mobil.screen.main

import android.content.DialogInterface
import dtm.app.mobil.DialogLambda

/**
 * Stateless and shared, it only closes the dialog it is given.
 */
object DismissDialogListener : DialogLambda<DialogInterface, Unit> {
    override fun invoke(it: DialogInterface) {
        it.dismiss()
    }
}
