/*
 * Shows a Yes/Cancel confirmation dialog when the restore control is clicked. Both buttons close
 * the dialog first, and only Yes goes on to call the fragment's restoreData.
 */
package dtm.app.mobil.screen.mydata

import android.view.View
import org.jetbrains.anko.alert

/** OnClickListener yang menampilkan dialog konfirmasi restore di MyDataFragment. */
internal class RestoreClickListener(
    private val fragment: MyDataFragment
) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.requireActivity().alert {
            title = "Anda yakin ingin me-restore catatan?"
            // Warns that restoring may replace the notes stored now and that the result may differ
            // from earlier notes.
            message = "Me-restore catatan kemungkinan akan menghapus semua catatan pribadi anda yg tersimpan saat ini,\ndan mungkin akan ada perbedaan catatan dengan catatan sebelumnya. tetep lanjutkan?"
            positiveButton("Ya") { dialog ->
                dialog.dismiss()
                fragment.restoreData()
            }
            negativeButton("Batal") { dialog ->
                dialog.dismiss()
            }
            show()
        }
    }
}
