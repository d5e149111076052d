package dtm.app.mobil.screen.main

import androidx.lifecycle.Observer

import dtm.app.mobil.common.view.LoadingDialog
import dtm.app.mobil.data.model.UiState
import dtm.app.mobil.worker.DataSyncWorkerSqlite

internal class SyncStateObserver(val dialog: LoadingDialog) : Observer<UiState> {
    // The loading dialog stays visible only while both the UI state and the sync worker report state 1
    override fun onChanged(s: UiState?) {
        // A null state or state 0 always hides the dialog.
        if (s != null && s.state != 0) {
            // The worker state is read only when the UI state changes. A worker change on its own
            // does not run this again.
            if (s.state == 1
                    && DataSyncWorkerSqlite.stateLiveData.value != null
                    && DataSyncWorkerSqlite.stateLiveData.value?.state == 1
            ) {
                dialog.show()
            } else {
                dialog.hide()
            }
        } else {
            dialog.hide()
        }
    }
}
