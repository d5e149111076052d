/*
 * Reacts to UiState changes for MyDataFragment by driving its loading dialog and progress text.
 * State 1 means work is in progress: the fragment's loadingDialog is created on first use, shown
 * once as tracked by isLoadingShown, and the progress text shows the state's message. State 2
 * closes that dialog, writes a success or failure text and opens an alert whose OK button hides
 * the progress and file-path views. Any other state hides those views at once.
 */
package dtm.app.mobil.screen.mydata

import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import dtm.app.mobil.R
import dtm.app.mobil.common.view.LoadingDialog
import dtm.app.mobil.data.model.UiState
import dtm.app.mobil.hide
import org.jetbrains.anko.alert
import timber.log.Timber

/** Observer UiState di MyDataFragment: menampilkan progres, dialog loading dan hasil akhirnya. */
internal class StateObserver(
    private val fragment: MyDataFragment
) : Observer<UiState> {
    override fun onChanged(state: UiState?) {
        if (Timber.treeCount() > 0) {
            val stackElement = Thread.currentThread().stackTrace.first { it.fileName.endsWith(".kt") }
            Timber.tag("DevLog :" + stackElement.fileName.removeSuffix(".kt") + "::" + stackElement.methodName + ":" + stackElement.lineNumber)
                .i(null as Throwable?, "stateObserver onChanged $state")
        }
        // A null state is logged and then ignored.
        if (state == null) return

        when (state.state) {
            1 -> {
                // The dialog is stored on the fragment, so later progress updates reuse one
                // instance instead of creating new ones.
                if (fragment.loadingDialog == null) {
                    fragment.loadingDialog = LoadingDialog(fragment.activity, 2).create().setCancelable(true).setMessage("Harap tunggu...")
                }
                // isLoadingShown stops show from being called again on every progress update.
                // State 2 resets it, so the next run can show the dialog again.
                if (!fragment.isLoadingShown) {
                    fragment.isLoadingShown = true
                    fragment.loadingDialog!!.show()
                }
                // The progress view is made visible on the first update and left alone afterwards.
                if (fragment.requireView().findViewById<TextView>(R.id.textProgress).visibility != View.VISIBLE) {
                    fragment.requireView().findViewById<TextView>(R.id.textProgress).visibility = View.VISIBLE
                }
                fragment.requireView().findViewById<TextView>(R.id.textProgress).text = state.message
            }
            2 -> {
                // The safe call covers a state 2 that arrives before any state 1 has created the
                // dialog.
                fragment.loadingDialog?.dismiss()
                fragment.isLoadingShown = false
                if (state.success) {
                    fragment.requireView().findViewById<TextView>(R.id.textProgress).text = "Berhasil"
                } else {
                    // For example, a failed state with message m shows Gagal on one line and m on
                    // the next.
                    fragment.requireView().findViewById<TextView>(R.id.textProgress).text = "Gagal\n" + state.message
                }
                fragment.requireActivity().alert {
                    message = state.message
                    positiveButton("OK") { dialog ->
                        dialog.dismiss()
                        fragment.requireView().findViewById<TextView>(R.id.textProgress).hide()
                        fragment.requireView().findViewById<TextView>(R.id.textFilePath).hide()
                    }
                    show()
                }
            }
            else -> {
                fragment.requireView().findViewById<TextView>(R.id.textProgress).hide()
                fragment.requireView().findViewById<TextView>(R.id.textFilePath).hide()
            }
        }
    }
}
