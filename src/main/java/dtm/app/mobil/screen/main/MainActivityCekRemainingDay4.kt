package dtm.app.mobil.screen.main

import android.content.DialogInterface

import dtm.app.mobil.DialogLambda
import dtm.app.mobil.contactAdmin

import org.jetbrains.anko.AlertBuilder

class MainActivityCekRemainingDay4(private val activity: MainActivity, private val remainingDay:Int) : DialogLambda<AlertBuilder<DialogInterface>> {
    override fun invoke(builder: AlertBuilder<DialogInterface>) {
        builder.do__6("MASA TENGGANG")
        val msg = "$remainingDay hari lagi, Masa tenggang berakhir.\nSegera perpanjang.\n\nSisa waktu akan ditambahkan"
        builder.if__4(msg)
        // This grace-period warning can be cancelled, unlike the expiry and date dialogs.
        builder.isCancelable = true
        // With no session user, the template inserts the text "null" as the email.
        builder.for__3("AKTIFKAN") { activity.contactAdmin("Perpanjang masa aktif (sisa $remainingDay) \n\nEmail: ${activity.getSession().user?.email}") }
        builder.do__7("OK") { }
        builder.do__4()
    }
}
