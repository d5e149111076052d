/*
 * Seeds DataEntity with six rows whose second comma-separated field is a leasing name: BCA twice,
 * ADIRA once and MANDIRI three times. It then opens KelolaDataActivity from main menu item 3. The
 * list shows one row per name with its count in alphabetical order, such as ADIRA=1. Checking a
 * row shows the delete bar, and delete with confirmation removes every stored row of that name.
 * The search narrows the list, and a choice hidden by the filter is not deleted.
 */
package dtm.app.mobil.screen.keloladata

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import dtm.app.mobil.R
import dtm.app.mobil.data.db.SqliteHelper
import dtm.app.mobil.screen.main.MainActivity
import dtm.app.mobil.signIn
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import dtm.app.mobil.idleUntil

@RunWith(RobolectricTestRunner::class)
class KelolaDataActivityTest {
    private lateinit var activity: KelolaDataActivity
    private val rv get() = activity.findViewById<RecyclerView>(R.id.rv)

    @Before fun setUp() {
        SqliteHelper.reInit(RuntimeEnvironment.getApplication())
        // Each row's column b is a comma list, and index 1 is the name the screen groups by.
        listOf("B1" to "BCA", "B2" to "BCA", "A1" to "ADIRA", "M1" to "MANDIRI", "M2" to "MANDIRI", "M3" to "MANDIRI").forEach { (n, l) ->
            SqliteHelper.getDataBase().execSQL("INSERT INTO DataEntity VALUES(?,?,'')", arrayOf(n, "AVANZA,$l,1,2,JKT,NAMA,NK,NS"))
        }
        signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.onOptionsItemSelected(RoboMenuItem(3))
        activity = Robolectric.buildActivity(KelolaDataActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // Three groups means the list has loaded from the seeded rows.
        idleUntil { rv.adapter!!.itemCount == 3 }
    }

    /**
     * Reads only attached child views, so it reflects the rows shown, formatted as name=count.
     */
    private fun lines() = (0 until rv.childCount).map { i -> rv.getChildAt(i).let {
        it.findViewById<TextView>(R.id.tvLesing).text.toString() + "=" + it.findViewById<TextView>(R.id.tvJumlah).text } }

    /**
     * Reads the name from every row still stored, not from the list on screen.
     */
    private fun lesings() = SqliteHelper.getDataBase().rawQuery("SELECT b FROM DataEntity", null)
        .use { c -> generateSequence { if (c.moveToNext()) c.getString(0).split(",")[1] else null }.toList() }

    /**
     * The index is the child position on screen, so it changes with the search filter.
     */
    private fun check(line: Int) = rv.getChildAt(line).findViewById<View>(R.id.cb).performClick()

    private fun ya() = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()

    private fun hapus() = activity.findViewById<View>(R.id.btnHapus).performClick().also { shadowOf(Looper.getMainLooper()).idle() }

    @Test fun listsCountsAndDeletesOneLesing() {
        assertEquals(listOf("ADIRA=1", "BCA=2", "MANDIRI=3"), lines())
        val bar = activity.findViewById<View>(R.id.shapeHapus)
        assertEquals(View.GONE, bar.visibility)
        hapus()
        assertEquals("Pilih salah satu lesing untuk dihapus", ShadowToast.getTextOfLatestToast())
        check(1)
        assertEquals(View.VISIBLE, bar.visibility)
        hapus()
        ya()
        idleUntil { lines() == listOf("ADIRA=1", "MANDIRI=3") }
        assertEquals(listOf("ADIRA", "MANDIRI", "MANDIRI", "MANDIRI"), lesings().sorted())
        assertEquals(View.GONE, bar.visibility)
    }

    @Test fun searchNarrowsListAndDeletesOnlyVisibleChoice() {
        // searchView is private, so it is read by reflection.
        val search = KelolaDataActivity::class.java.getDeclaredField("searchView").apply { isAccessible = true }.get(activity) as SearchView
        search.setQuery("man", false)
        idleUntil { lines() == listOf("MANDIRI=3") }
        check(0)
        // MANDIRI was checked while only it was visible; once the filter shows only BCA, delete
        // reports that nothing is chosen.
        search.setQuery("bc", false)
        idleUntil { lines() == listOf("BCA=2") }
        hapus()
        assertEquals("Pilih salah satu lesing untuk dihapus", ShadowToast.getTextOfLatestToast())
        check(0)
        hapus()
        ya()
        idleUntil { lines().isEmpty() }
        // Six rows minus the two BCA rows leaves four, so MANDIRI was kept.
        assertEquals(4, lesings().size)
        search.setQuery("", false)
        idleUntil { lines() == listOf("ADIRA=1", "MANDIRI=3") }
    }
}
