package dtm.app.mobil.screen.main

import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import dtm.app.mobil.R
import dtm.app.mobil.common.view.KeyboardLessEditText
import dtm.app.mobil.data.model.ProgressUiState

class ProgressObserver<T>(val fragment: MainFragment3) : Observer<T> {

    override fun onChanged(data: T) {
        // Null data is ignored, but any other non-ProgressUiState value throws on this cast.
        val progress = data as ProgressUiState? ?: return
        // State 1 shows the running message. Any other state hides it and refreshes search and
        // list.
        if (progress.state == 1) {
            if (fragment.requireView().findViewById<TextView>(R.id.textprogress).visibility != View.VISIBLE) {
                fragment.requireView().findViewById<TextView>(R.id.textprogress).visibility = View.VISIBLE
            }

            // Stays zero unless both counts are positive, so there is no division by zero. For
            // example, 5 of 12 gives 41.
            val current =
                if (progress.currentProgress > 0 && progress.totalProgress > 0) {
                    (progress.currentProgress * 100 / progress.totalProgress).toInt()
                } else 0

            fragment.requireView().findViewById<TextView>(R.id.textprogress).text =
                progress.message.toString()

            if (current > 0) {
                fragment.requireView().findViewById<TextView>(R.id.textprogress).append("" + current + "%")
            }

            return
        } else {
            fragment.requireView().findViewById<TextView>(R.id.textprogress).visibility = View.GONE

            // The query is re-read from the search field before the state update, reset and reload
            // run.
            fragment.searchController.setQuery(
                fragment.requireView().findViewById<KeyboardLessEditText>(R.id.etSearch).text.toString()
                    .trim()
            )
            fragment.updateSearchState()

            fragment.resetSearch()

            fragment.reloadList()
        }
    }
}
