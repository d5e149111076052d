/*
 * Handles a failed deletion. It logs the error message when a Timber tree is planted, rebinds the
 * affected row and tells the user the deletion failed.
 */
package dtm.app.mobil.screen.mydata

import android.widget.Toast
import timber.log.Timber

/** Penangan galat saat penghapusan data gagal di MyDataFragment. */
internal class DeleteErrorHandler(
    private val fragment: MyDataFragment,
    private val adapterPosition: Int
) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        if (Timber.treeCount() > 0) {
            val stackElement = Thread.currentThread().stackTrace.first { it.fileName.endsWith(".kt") }
            Timber.tag("DevLog :" + stackElement.fileName.removeSuffix(".kt") + "::" + stackElement.methodName + ":" + stackElement.lineNumber)
                .i(null as Throwable?, "deleteData Failed " + throwable.message)
        }
        // Unlike the success path, the item stays in the adapter here, so the row at
        // adapterPosition is redrawn from its current data.
        fragment.adapter.notifyItemChanged(adapterPosition)
        Toast.makeText(fragment.requireActivity(), "Gagal menghapus data", Toast.LENGTH_SHORT).show()
    }
}
