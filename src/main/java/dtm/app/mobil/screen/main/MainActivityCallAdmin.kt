/*
 * Fills an Anko alert builder with a non-cancellable dialog asking whether to contact the admin,
 * then shows it. Confirming opens a WhatsApp chat with a prefilled greeting, and cancelling only
 * closes the dialog.
 */
package dtm.app.mobil.screen.main

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import java.net.URLEncoder

import org.jetbrains.anko.AlertBuilder

class MainActivityCallAdmin(private val activity: MainActivity) : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<DialogInterface>) {
        builder.title = "Hubungi Admin"
        builder.message = "Hubungi Admin Sekarang?"
        builder.isCancelable = false
        builder.positiveButton("Ya") {
            it.dismiss()
            val pm = activity.packageManager
            val sendIntent = Intent(Intent.ACTION_VIEW)
            try {
                // The greeting is URL-encoded as UTF-8 so that its space and comma travel as query
                // text.
                val url = "https://api.whatsapp.com/send?phone=+620000000000&text=" +
                        URLEncoder.encode("Halo Admin,", "UTF-8")
                sendIntent.setPackage("com.whatsapp")
                sendIntent.data = Uri.parse(url)
                // When no installed app handles the intent, nothing happens and no toast is shown;
                // the toast appears only if building or starting the intent throws.
                if (sendIntent.resolveActivity(pm) != null) {
                    activity.startActivity(sendIntent)
                }
            } catch (e: Exception) {
                val toast = Toast.makeText(activity, "WhatsApp belum di Install", Toast.LENGTH_SHORT)
                toast.show()
            }

        }
        builder.negativeButton("Batal") {
            it.dismiss()
        }
        builder.show()
    }
}
