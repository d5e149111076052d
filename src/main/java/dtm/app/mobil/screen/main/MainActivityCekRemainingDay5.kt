/*
 * Builds a non-cancellable dialog saying the active period has expired and when it ended. Tutup
 * clears the session and then logs out through the presenter. AKTIFKAN logs out, contacts the
 * admin with the session email and only then clears the session, so the email is read while it
 * still exists.
 */
package dtm.app.mobil.screen.main

import android.content.DialogInterface

import dtm.app.mobil.contactAdmin
import dtm.app.mobil.data.session.UserSession

import java.text.DateFormat

import org.jetbrains.anko.AlertBuilder

class MainActivityCekRemainingDay5(private val activity: MainActivity) : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<DialogInterface>) {
        builder.title = "Masa Aktif Habis"
        val msg = StringBuilder("Masa aktif anda telah berakhir pada ")
        // aktifSampai is read as epoch milliseconds. A missing or non-numeric value falls back to
        // 0, which formats as the start of the epoch in the device's time zone.
        msg.append(DateFormat.getDateTimeInstance().format(
                UserSession(activity).user?.aktifSampai?.toLongOrNull() ?: 0L)
        )
        builder.message = msg.toString()
        builder.isCancelable = false
        builder.positiveButton("Tutup") {
            activity.clearSession()
            activity.getPresenter().logout()
        }
        builder.neutralPressed("AKTIFKAN") {
            it.dismiss()
            activity.apply {
                getPresenter().logout()
                contactAdmin("Masa Aktif Habis \n\nEmail: ${getSession().user?.email}")
                clearSession()
            }
        }
        builder.show()
    }
}
