/*
 * Builds a titled confirmation alert for restarting the app. "Ya" hands off to RestartConfirm,
 * which clears preferences and restarts, while "Batal" only dismisses the alert.
 */
package dtm.app.mobil.screen.main

import android.content.DialogInterface

import org.jetbrains.anko.AlertBuilder

internal class RestartAppDialog(val activity: MainActivity) : (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.title = "Restart Aplikasi?"
        builder.message = "Me-Restart Aplikasi akan mengulang semua pemasangan data, Tetap lanjutkan?"
        builder.positiveButton("Ya", RestartConfirm(activity))
        builder.negativeButton("Batal", RestartCancel)
        builder.show()
    }
}
