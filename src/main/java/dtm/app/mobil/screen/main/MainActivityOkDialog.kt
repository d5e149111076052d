/*
 * Sets up a builder as a non-cancellable dialog whose single Ok button dismisses it. It never
 * calls show, so the caller has to.
 */
package dtm.app.mobil.screen.main

import android.content.DialogInterface

import org.jetbrains.anko.AlertBuilder

class MainActivityOkDialog : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<DialogInterface>) {
        builder.isCancelable = false
        builder.positiveButton("Ok") { dialogInterface -> dialogInterface.dismiss() }
    }
}
