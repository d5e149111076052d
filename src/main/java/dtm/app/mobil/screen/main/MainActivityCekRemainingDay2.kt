/*
 * Builds a non-cancellable dialog telling the user that the device date and time are not set
 * automatically from the network. One button dismisses it and opens the system date settings, and
 * the other dismisses it and kills the app through killApp.
 */
package dtm.app.mobil.screen.main

import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.text.Html
import android.text.Spanned

import dtm.app.mobil.killApp

import org.jetbrains.anko.AlertBuilder

class MainActivityCekRemainingDay2(private val activity: MainActivity) : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<DialogInterface>) {
        builder.title = "Info"
        // The single-argument Html.fromHtml is deprecated on newer API levels, so the warning is
        // suppressed for this declaration.
        @Suppress("DEPRECATION")
        val text: Spanned = Html.fromHtml("Pengaturan <b>Tanggal & Waktu</b> di perangkat ini tidak di atur otomatis / tidak menggunakan waktu dan zona waktu yang disediakan jaringan," +
                "Silahkan atur pengaturan tanggal ke mode otomatis / gunakan waktu dan zona waktu yang disediakan jaringan.Terimakasih.")
        builder.message = text
        builder.isCancelable = false
        builder.positiveButton("Atur Tanggal & Waktu") {
            it.dismiss()
            val intentSettings = Intent(Settings.ACTION_DATE_SETTINGS)
            // Request code 0 is the code the activity's onActivityResult receives when the user
            // comes back from the settings screen.
            activity.startActivityForResult(intentSettings, 0)
        }
        builder.negativeButton("Batal") {
            it.dismiss()
            activity.killApp()
        }
        builder.show()
    }
}
