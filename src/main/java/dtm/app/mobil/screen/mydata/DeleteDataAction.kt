/*
 * Runs once a data deletion has succeeded. It logs the event, starts a background master-data
 * backup, and queues an upload of the deletion details that waits for a network connection. It
 * then removes the deleted row from the fragment's adapter and shows a confirmation toast. It
 * reads the fragment's viewModel and adapter and calls requireActivity, so it must run while the
 * fragment is attached.
 */
package dtm.app.mobil.screen.mydata

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import dtm.app.mobil.worker.UploadDeletedWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/** Fungsi yang dijalankan setelah data berhasil dihapus di MyDataFragment. */
internal class DeleteDataAction(
    private val fragment: MyDataFragment,
    private val paramData: Map<String, Any>,
    private val adapterPosition: Int
) : () -> Unit {
    override fun invoke() {
        // Logging only happens when a Timber tree is planted. The tag comes from the first stack
        // frame whose file ends in .kt, giving its file, method and line.
        if (Timber.treeCount() > 0) {
            val stackElement = Thread.currentThread().stackTrace.first { it.fileName.endsWith(".kt") }
            Timber.tag("DevLog :" + stackElement.fileName.removeSuffix(".kt") + "::" + stackElement.methodName + ":" + stackElement.lineNumber)
                .i(null as Throwable?, "deleteData Completed")
        }
        // The backup is launched on the fragment's lifecycle scope, so it is cancelled with that
        // lifecycle, and it does not hold up the steps below.
        fragment.lifecycleScope.launch(Dispatchers.IO) {
            withContext(Dispatchers.IO) {
                fragment.viewModel.backupMasterData()
            }
        }
        // Every paramData entry is copied into the worker's input Data. The NetworkType.CONNECTED
        // constraint keeps the worker from starting until a connection is available.
        val workReq = OneTimeWorkRequest.Builder(UploadDeletedWorker::class.java)
            .setInputData(Data.Builder().putAll(paramData).build())
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance().enqueue(workReq)
        // adapterPosition must still point at the deleted row when this runs, or a different item
        // is removed.
        fragment.adapter.removeItem(adapterPosition)
        Toast.makeText(fragment.requireActivity(), "Data berhasil dihapus", Toast.LENGTH_SHORT).show()
    }
}
