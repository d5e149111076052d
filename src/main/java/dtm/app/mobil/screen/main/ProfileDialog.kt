/*
 * Adds an Ok button to an alert the caller has already set up and shows it, leaving cancelling at
 * the builder's default.
 */
package dtm.app.mobil.screen.main

import android.content.DialogInterface

import org.jetbrains.anko.AlertBuilder

internal object ProfileDialog : (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.positiveButton("Ok", ProfileOkButton)
        builder.show()
    }
}
