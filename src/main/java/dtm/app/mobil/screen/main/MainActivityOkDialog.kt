package dtm.app.mobil.screen.main

import android.content.DialogInterface

import dtm.app.mobil.DialogLambda

import org.jetbrains.anko.AlertBuilder

/**
 * This dialog cannot be cancelled, and its Ok button only dismisses it.
 */
class MainActivityOkDialog : DialogLambda<AlertBuilder<DialogInterface>, Unit> {
    override fun invoke(builder: AlertBuilder<DialogInterface>) {
        builder.isCancelable = false
        builder.positiveButton("Ok") { dialogInterface -> dialogInterface.dismiss() }
    }
}
