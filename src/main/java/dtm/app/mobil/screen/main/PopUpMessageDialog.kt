/*
 * Adds an OK button to an alert whose text the caller sets, turns cancelling off and shows the
 * alert; the OK button only dismisses it.
 */
package dtm.app.mobil.screen.main

import android.content.DialogInterface

import org.jetbrains.anko.AlertBuilder

internal object PopUpMessageDialog : (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.isCancelable = false
        builder.positiveButton("OK", PopUpMessageOk)
        builder.show()
    }
}
