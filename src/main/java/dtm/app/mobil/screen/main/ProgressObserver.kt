/*
 * Mirrors a progress state stream into the textprogress view while state is 1. On any other state
 * it hides that view and resets the search UI before reapplying the filter.
 */
package dtm.app.mobil.screen.main

import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import dtm.app.mobil.R
import dtm.app.mobil.common.view.KeyboardLessEditText
import dtm.app.mobil.data.model.ProgressUiState

/**
 * Observer for progress UI state
 */
internal class ProgressObserver(private val fragment: MainFragment) :
    Observer<ProgressUiState> {

    override fun onChanged(value: ProgressUiState?) {
        // Null values are ignored.
        if (value == null) return

        if (value.state == 1) {
            if (fragment.requireView().findViewById<TextView>(R.id.textprogress).visibility != View.VISIBLE) fragment.requireView().findViewById<TextView>(R.id.textprogress).visibility =
                View.VISIBLE
            // The percentage is derived only when both counts are positive. For example, 30 of 120
            // gives 30*100/120 = 25, so "25%" is appended after the message, while 0 appends
            // nothing.
            val current =
                if (value.currentProgress > 0 && value.totalProgress > 0) {
                    (value.currentProgress * 100 / value.totalProgress).toInt()
                } else 0
            fragment.requireView().findViewById<TextView>(R.id.textprogress).text =
                value.message.toString()
            if (current > 0) {
                fragment.requireView().findViewById<TextView>(R.id.textprogress).append("" + current + "%")
            }
        } else {
            fragment.requireView().findViewById<TextView>(R.id.textprogress).visibility = View.GONE
            // The trimmed etSearch text becomes the keyword before the search is collapsed and
            // cleared.
            fragment.viewModel.setKeyword(fragment.requireView().findViewById<KeyboardLessEditText>(R.id.etSearch).text.toString().trim())
            fragment.collapseSearch()
            fragment.isSearchOpen = false
            fragment.viewModel.clearSearch()
            fragment.applyFilter()

        }
    }
}
