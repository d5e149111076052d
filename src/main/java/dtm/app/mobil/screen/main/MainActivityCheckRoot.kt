/*
 * Runs as an Anko async task: it checks for root on the background thread, then moves to the
 * activity's UI thread to show the root warning when it is needed.
 */
package dtm.app.mobil.screen.main

import com.scottyab.rootbeer.RootBeer

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.activityUiThreadWithContext

class MainActivityCheckRoot(private val activity: MainActivity, private val rootBeer: RootBeer) : (AnkoAsyncContext<MainActivity>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<MainActivity>) {
        // Warn users below level 3 when the device is rooted
        val checkRootWithoutBusyBoxCheck = rootBeer.isRootedWithoutBusyBoxCheck
        asyncContext.activityUiThreadWithContext {
            if (checkRootWithoutBusyBoxCheck) {
                // A missing user or level counts as 0, so that user is warned.
                val level = activity.getSession().user?.level?.toInt() ?: 0
                if (3 > level) {
                    activity.showRootWarning()
                }
            }
        }
    }
}
