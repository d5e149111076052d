/*
 * Receives the unit list, optionally logs its size, hands it to MainFragment via submitUnits and
 * then switches between the list and the empty layout. Null emissions are dropped before anything
 * happens.
 */
package dtm.app.mobil.screen.main

import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import dtm.app.mobil.R
import dtm.app.mobil.data.db.UnitEntity
import dtm.app.mobil.hide
import dtm.app.mobil.show
import timber.log.Timber

/**
 * Observer for unit list data
 */
internal class UnitListObserver(private val fragment: MainFragment) :
    Observer<List<UnitEntity>> {

    override fun onChanged(value: List<UnitEntity>?) {
        val units = value ?: return
        // The stack walk and log run only when a Timber tree is planted; without one, the list is
        // just submitted.
        if (Timber.treeCount() > 0) {
            // Tag the log with the first Kotlin file, method and line found on the call stack
            val stack = Thread.currentThread().stackTrace.first { it.fileName.endsWith(".kt") }
            Timber.tag("DevLog :" + stack.fileName.removeSuffix(".kt") + "::" + stack.methodName + ":" + stack.lineNumber)
                .i(null as Throwable?, "unitListLivedata Size : ${units.size}")
        }

        fragment.submitUnits(units)

        // Units are submitted even when the list is empty, and the progress bar is hidden only in
        // the non-empty branch.
        if (units.isEmpty()) {
            fragment.requireView().findViewById<RecyclerView>(R.id.rvMain).hide()
            fragment.requireView().findViewById<RelativeLayout>(R.id.emptyLayout).show()
        } else {
            fragment.requireView().findViewById<ProgressBar>(R.id.progressBar).hide()
            fragment.requireView().findViewById<RecyclerView>(R.id.rvMain).show()
            fragment.requireView().findViewById<RelativeLayout>(R.id.emptyLayout).hide()
        }
    }
}
