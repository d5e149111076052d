/*
 * Shows a cancellable grace-period notice that states how many days remain, taken from
 * remainingDay. The neutral AKTIFKAN button passes a renewal message with those days and the
 * session user's email to contactAdmin, and OK only closes the dialog.
 */
package dtm.app.mobil.screen.main

import android.content.DialogInterface

import dtm.app.mobil.contactAdmin

import org.jetbrains.anko.AlertBuilder

class MainActivityCekRemainingDay4(private val activity: MainActivity, private val remainingDay:Int) : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<DialogInterface>) {
        builder.title = "MASA TENGGANG"
        val msg = "$remainingDay hari lagi, Masa tenggang berakhir.\nSegera perpanjang.\n\nSisa waktu akan ditambahkan"
        builder.message = msg
        builder.isCancelable = true
        // If the session has no user, the template prints "null" in place of the email.
        builder.neutralPressed("AKTIFKAN") { activity.contactAdmin("Perpanjang masa aktif (sisa $remainingDay) \n\nEmail: ${activity.getSession().user?.email}") }
        builder.positiveButton("OK") { }
        builder.show()
    }
}
