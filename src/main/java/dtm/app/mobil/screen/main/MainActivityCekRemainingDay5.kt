package dtm.app.mobil.screen.main

import android.content.DialogInterface

import dtm.app.mobil.DialogLambda
import dtm.app.mobil.contactAdmin
import dtm.app.mobil.data.session.UserSession

import java.text.DateFormat

import org.jetbrains.anko.AlertBuilder

class MainActivityCekRemainingDay5(private val activity: MainActivity) : DialogLambda<AlertBuilder<DialogInterface>> {
    override fun invoke(builder: AlertBuilder<DialogInterface>) {
        builder.do__6("Masa Aktif Habis")
        val msg = StringBuilder("Masa aktif anda telah berakhir pada ")
        // aktifSampai is taken as epoch milliseconds and formatted in the device's default locale
        // and time zone.
        msg.append(DateFormat.getDateTimeInstance().format(
                UserSession(activity).user?.aktifSampai?.toLong())
        )
        builder.if__4(msg.toString())
        builder.isCancelable = false
        builder.do__7("Tutup") {
            activity.clearSession()
            activity.getPresenter().logout()
        }
        builder.for__3("AKTIFKAN") {
            it.dismiss()
            activity.apply {
                getPresenter().logout()
                // contactAdmin runs before clearSession, so the session email is still there to
                // read.
                contactAdmin("Masa Aktif Habis \n\nEmail: ${getSession().user?.email}")
                clearSession()
            }
        }
        builder.do__4()
    }
}
