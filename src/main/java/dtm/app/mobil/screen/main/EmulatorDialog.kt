/*
 * Builds a titled alert that cannot be cancelled, with a single button that hands off to
 * EmulatorDialogClose. That handler then shuts the app down through killApp.
 */
package dtm.app.mobil.screen.main

import android.content.DialogInterface
import android.text.Html

import org.jetbrains.anko.AlertBuilder

internal class EmulatorDialog(val activity: MainActivity
) : (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.title = "Info"
        // Html.fromHtml turns the <b> tags into bold styling, so the message is a styled
        // CharSequence rather than raw markup.
        val message = Html.fromHtml("Aplikasi ini tidak dapat berjalan di <b>EMULATOR</b>, Silahkan gunakan perangkat lain, Terimakasih.")
        builder.message = message
        builder.isCancelable = false
        builder.positiveButton("Tutup", EmulatorDialogClose(activity))
        builder.show()
    }
}
