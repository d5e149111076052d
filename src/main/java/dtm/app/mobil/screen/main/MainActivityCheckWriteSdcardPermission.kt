/*
 * Shows a storage-access notice and requests WRITE_EXTERNAL_STORAGE only when the user cancels it.
 * No buttons are added here, so cancelling is the path that leads to the request.
 */
package dtm.app.mobil.screen.main

import android.Manifest
import android.content.DialogInterface

import androidx.core.app.ActivityCompat

import org.jetbrains.anko.AlertBuilder

class MainActivityCheckWriteSdcardPermission(private val activity: MainActivity) : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<DialogInterface>) {
        builder.title = "Akses Penyimpanan"
        builder.message = "Akses ke penyimpanan diperlukan"
        // Request the storage permission once the dialog is cancelled
        builder.onCancelled {
            ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    22)
        }
        builder.show()
    }
}
