/*
 * Tests the online search tab against a local BackendServer, started once for the class and
 * reached through the dtm.backend.url system property. Each test signs in and switches the bottom
 * navigation to the online tab. A search fills etSearch and clicks btnSearch, and it counts as
 * finished when the fragment sets scrollId again (search() clears it first). loadMore() instead
 * waits up to 500 ms for unitList to change size. Results are read from unitList and the adapter,
 * and the offer to add a unit is found among the shown dialogs by its message.
 */
package dtm.app.mobil.screen.main

import android.app.AlertDialog
import android.os.Looper
import android.net.ConnectivityManager
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.google.android.material.bottomnavigation.BottomNavigationView
import dtm.app.mobil.R
import dtm.app.mobil.screen.editdata.EditDataActivity
import dtm.app.mobil.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainOnlineFragmentTest {
    companion object {
        /**
         * Shared by all tests. failedRequestLeavesTheList stops it and restarts it on the same
         * port.
         */
        val backend = BackendServer()
        /**
         * Kept so that a restart keeps the URL already stored in the system property.
         */
        var port = 0

        @JvmStatic @BeforeClass
        fun start() {
            port = backend.start()
            // Set in @BeforeClass, so it is in place before any screen in this class is built.
            System.setProperty("dtm.backend.url", "http://127.0.0.1:$port/")
        }
    }

    private lateinit var activity: MainActivity
    private lateinit var fragment: MainOnlineFragment

    @Before
    fun setUp() {
        signIn()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Selecting the item swaps in the online fragment; the idle lets that transaction run
        // before the fragment is looked up.
        activity.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_online
        idle()
        fragment = activity.supportFragmentManager.fragments.first { it is MainOnlineFragment } as MainOnlineFragment
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))

    /**
     * Polls done every 10 ms, idling the main looper between checks, and gives up after ms real
     * milliseconds. A timeout does not fail the test; the caller's assertion reports it.
     */
    private fun waitFor(ms: Long = 3000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) { Thread.sleep(10); idle() }
    }

    private fun search(q: String): List<String> {
        fragment.requireView().findViewById<EditText>(R.id.etSearch).setText(q)
        // Cleared so that a scrollId left from the previous search cannot end the wait early.
        fragment.scrollId = null
        fragment.requireView().findViewById<View>(R.id.btnSearch).performClick()
        waitFor { fragment.scrollId != null }
        return nopols()
    }

    private fun loadMore(): List<String> {
        val before = fragment.unitList.size
        fragment.requireView().findViewById<View>(R.id.btnLoadMore).performClick()
        // If no new page arrives it waits the full 500 ms and returns the unchanged list, which is
        // how the last page is checked.
        waitFor(500) { fragment.unitList.size != before }
        return nopols()
    }

    private fun dialogs() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()

    /**
     * Null when no such dialog has been shown.
     */
    private fun offer() = dialogs().lastOrNull { shadowOf(it).message?.toString() == "Data tidak ditemukan. Tambahkan data baru?" }

    private fun nopols() = fragment.unitList.map { it.nopol }

    @Test
    fun searchFindsMatchingUnitsAndLoadMoreAppendsNextPage() {
        // The spaces and lower-case b still match, so the query is trimmed and compared without
        // regard to case. All six matches fit in one page.
        assertEquals(listOf("B5678DEF", "B9012GHI", "B2468JKT", "B7531VW", "B8642AB", "B4455EFG"), search(" b "))
        val rv = fragment.requireView().findViewById<RecyclerView>(R.id.rvMain)
        assertEquals(6, rv.adapter!!.itemCount)
        // An empty query returns the first page of 10.
        val first = search("")
        assertEquals(10, first.size)
        assertEquals("D4321XY", first[1])
        // The second page adds 7, making 17, and the first 10 keep their places.
        val all = loadMore()
        assertEquals(17, all.size)
        assertEquals(first, all.take(10))
        assertEquals(listOf("B4455EFG", "D1010ZZ", "W3030GH"), all.takeLast(3))
        // A third request adds nothing once all 17 are loaded, and no add offer appears.
        assertEquals(all, loadMore())
        assertEquals(17, rv.adapter!!.itemCount)
        assertNull(offer())

        // Noka mode finds the chassis number anywhere in it
        fragment.requireView().findViewById<View>(R.id.btnSearchMode).performClick()
        // Position 1 of the search-mode list selects chassis-number search, which also changes the
        // hint.
        dialogs().last { it.listView != null }.listView.performItemClick(null, 1, 1L)
        assertEquals("Cari Noka ", fragment.requireView().findViewById<EditText>(R.id.etSearch).hint)
        // jkj matches inside the chassis numbers of two units, listed in server order.
        assertEquals(listOf("K9753CD", "D1010ZZ"), search("jkj"))
    }

    @Test
    fun noMatchOffersToAddTheUnit() {
        // An empty result shows the add offer. Its positive button opens the editor in add mode
        // with an empty plate, not the query.
        assertEquals(emptyList<String>(), search("ZZZ"))
        offer()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(EditDataActivity::class.java.name, intent.component!!.className)
        assertEquals("", intent.getStringExtra("UNIT_NOPOL"))
        assertEquals(true, intent.getBooleanExtra("ADD_DATA", false))
    }

    @Test
    fun failedRequestLeavesTheList() {
        val found = search("D")
        assertEquals(3, found.size)
        // From here every request fails to connect, until the finally block restarts the server.
        backend.stop()
        try {
            // loadMore waits its full 500 ms and the same three rows remain.
            assertEquals(found, loadMore())
            fragment.requireView().findViewById<EditText>(R.id.etSearch).setText("B")
            fragment.requireView().findViewById<View>(R.id.btnSearch).performClick()
            // Nothing marks a failed search, so a fixed 500 ms wait is used. The list and the
            // adapter must keep the earlier three results, and no add offer may appear.
            waitFor(500) { false }
            assertEquals(found, nopols())
            assertEquals(3, fragment.requireView().findViewById<RecyclerView>(R.id.rvMain).adapter!!.itemCount)
            assertNull(offer())
            // With no active network, search reports the lack of connection through a toast.
            shadowOf(fragment.requireContext().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
            fragment.search("B")
            assertEquals("Tidak ada koneksi internet", ShadowToast.getTextOfLatestToast())
        } finally {
            // Restarted on the same port so that later tests still reach the URL stored in the
            // property.
            backend.start(port)
        }
    }
}
