/*
 * Drives the offline main list screen under Robolectric. Each test signs in, replaces every
 * DataEntity row with three fixed units, starts MainActivity and takes its MainFragment. Typing
 * goes through the custom keyboard's action listener. Menu actions go through a PopupMenu filled
 * by the fragment's own onCreateOptionsMenu. Results arrive asynchronously, so the tests set
 * viewModel.units to null before each change and found() waits for a non-null value. Settings the
 * screen stores (search mode, list mode, font size, full screen) are read back from preferences
 * and must carry over to a second activity.
 */
package dtm.app.mobil.screen.main

import android.app.AlertDialog
import android.content.ContentValues
import android.inputmethodservice.KeyboardView
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dtm.app.mobil.R
import dtm.app.mobil.common.view.KbView
import dtm.app.mobil.data.db.SqliteHelper
import dtm.app.mobil.getPreferences
import dtm.app.mobil.screen.editdata.EditDataActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import dtm.app.mobil.idleUntil
import dtm.app.mobil.shown
import dtm.app.mobil.signIn

@RunWith(RobolectricTestRunner::class)
class MainFragmentTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var fragment: MainFragment

    @Before
    fun setUp() {
        // Runs before the database is touched and before any activity is built, so MainActivity
        // starts with a signed-in session already in place.
        signIn()
        val db = SqliteHelper.getDataBase()
        // Empties the table so the three rows below are the only data. Each row keeps the plate in
        // column a, a comma-separated record in b and an empty c.
        db.delete("DataEntity", null, null)
        // Each pair is plate to record. Later assertions rely on the field order: the first field
        // is the model (AVANZA), the second the leasing (ADIRA), and the fourth the balance that
        // the editor shows as 87.500.000.
        for ((a, b) in listOf("B1234ABC" to "AVANZA,ADIRA,45,87500000,JAKARTA,BUDI,MHK1,NRF1",
                "AB1122CD" to "BRIO,ADIRA,35,52600000,YOGYA,SRI,MHR2,L12B", "D4321XY" to "XENIA,MTF,60,1,BDG,AGUS,MHK3,3SZ"))
            db.insert("DataEntity", null, ContentValues().apply { put("a", a); put("b", b); put("c", "") })
        // setup() takes the activity through create, start and resume, so the fragment view exists
        // after the idle below.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        // Lets the pending fragment transaction run before the fragment list is searched; without
        // it first() can find no MainFragment and throw.
        idle()
        fragment = activity.supportFragmentManager.fragments.first { it is MainFragment } as MainFragment
    }

    /**
     * Advances the main looper by 20 ms of simulated time, running posted tasks and any delayed
     * ones that fall due in that window.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    /**
     * Unchecked cast to the caller's type; a wrong T only fails where the value is used.
     */
    private fun <T> view(id: Int) = fragment.requireView().findViewById<View>(id) as T

    /**
     * Waits up to 3 s of real time for the view model to publish a non-null units list, then idles
     * five more rounds so the list controller has taken it. It returns the plates in displayed
     * order. If the caller did not null units first, a stale value ends the wait at once.
     */
    private fun found(): List<String> {
        val deadline = System.currentTimeMillis() + 3000
        do { idle(); Thread.sleep(20) } while (System.currentTimeMillis() < deadline && fragment.viewModel.units.value == null)
        repeat(5) { idle(); Thread.sleep(20) }
        return fragment.listController.units.map { it.nopol }
    }

    /**
     * Sends key codes as if they were pressed on the KbView. The listener is read by reflection
     * through KeyboardView's getOnKeyboardActionListener. units is cleared first so that the next
     * found() waits for the search these keys start.
     */
    private fun type(vararg codes: Int) {
        val kb = view<KbView>(R.id.kbView)
        val listener = KeyboardView::class.java.getDeclaredMethod("getOnKeyboardActionListener")
            .apply { isAccessible = true }.invoke(kb) as KeyboardView.OnKeyboardActionListener
        fragment.viewModel.units.value = null
        // Each code is passed both as the primary code and as the one-element keyCodes array.
        codes.forEach { listener.onKey(it, intArrayOf(it)) }
    }

    /**
     * Waits until the RecyclerView has laid out at least one child, then returns the visible rows.
     * It assumes every row is a TextView; a row of any other type throws ClassCastException.
     */
    private fun rows() = view<RecyclerView>(R.id.rvMain).let { rv ->
        idleUntil { rv.childCount > 0 }
        (0 until rv.childCount).map { rv.getChildAt(it) as TextView }
    }

    @Test
    fun keysSearchByNopolStartAndCharSearchAnywhere() {
        // With an empty query all three units appear, sorted by plate.
        assertEquals(listOf("AB1122CD", "B1234ABC", "D4321XY"), found())
        type(30, 8) // B 1
        assertEquals("B1", view<EditText>(R.id.etSearch).text.toString().uppercase())
        // By default the query must match the start of the plate: AB1122CD also contains B1, but
        // not at position 0, so it is left out.
        assertEquals(listOf("B1234ABC"), found())
        type(54) // Z: no match shows the empty view
        assertEquals(emptyList<String>(), found())
        assertEquals(View.VISIBLE, view<View>(R.id.emptyLayout).visibility)
        assertEquals(View.GONE, view<View>(R.id.rvMain).visibility)
        type(67) // DEL
        assertEquals(listOf("B1234ABC"), found())
        assertEquals(View.VISIBLE, view<View>(R.id.rvMain).visibility)
        assertEquals(View.GONE, view<View>(R.id.emptyLayout).visibility)

        // A throwaway PopupMenu menu takes the fragment's items, so they can be triggered without
        // a toolbar.
        val menu = PopupMenu(activity, view(R.id.etSearch)).menu
        @Suppress("DEPRECATION") fragment.onCreateOptionsMenu(menu, activity.menuInflater)
        fragment.viewModel.units.value = null
        // The free-search item's id is the hashCode of the key cari_bebas. After the toggle the
        // query B1 may match anywhere, so AB1122CD is found as well.
        menu.performIdentifierAction("cari_bebas".hashCode(), 0)
        assertEquals(listOf("AB1122CD", "B1234ABC"), found())
        assertEquals(true, getPreferences().getBoolean("cari_bebas", false))
        assertEquals("Pencarian Awal Karakter NonAktif", ShadowToast.getTextOfLatestToast())
        // Two deletes clear B1 and then C is typed. In free mode C matches inside AB1122CD and
        // B1234ABC but not D4321XY.
        type(67, 67, 31) // C
        assertEquals(listOf("AB1122CD", "B1234ABC"), found())
        fragment.viewModel.units.value = null
        // Toggling back to start-of-plate matching leaves C with no match, and the stored flag
        // becomes false.
        menu.performIdentifierAction("cari_bebas".hashCode(), 0)
        assertEquals(emptyList<String>(), found())
        assertEquals(false, getPreferences().getBoolean("cari_bebas", true))
    }

    @Test
    fun listModeFontSizeAndFullScreenChangeTheScreenAndPersist() {
        found()
        // Full screen is read from the FLAG_FULLSCREEN bit of the window attributes.
        fun fullScreen(a: MainActivity) = a.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0
        assertTrue(fullScreen(activity))
        // In list mode 1 each row is one line: plate, model and leasing separated by two spaces.
        assertEquals("AB1122CD  BRIO  ADIRA", rows()[0].text.toString())
        // The button moves to mode 2, where each row lists labelled fields on separate lines; only
        // the first three lines are compared.
        view<View>(R.id.listTypeBtn).performClick()
        idle()
        assertEquals(2, getPreferences().getInt("listMode", 1))
        assertEquals("nopol: AB1122CD\nmobil: BRIO\nlesing: ADIRA", rows()[0].text.lines().take(3).joinToString("\n"))
        val menu = PopupMenu(activity, view(R.id.etSearch)).menu
        @Suppress("DEPRECATION") fragment.onCreateOptionsMenu(menu, activity.menuInflater)
        // Menu item addressed by its raw id; the assertions below show that it puts listMode back
        // to 1.
        menu.performIdentifierAction(-960427818, 0)
        idle()
        assertEquals(1, getPreferences().getInt("listMode", 2))
        assertEquals("AB1122CD  BRIO  ADIRA", rows()[0].text.toString())
        // This item asks for confirmation first; only the positive button of that dialog turns
        // full screen off.
        menu.performIdentifierAction(-31733215, 0)
        shown { shadowOf(it).message == "Nonaktifkan Layar Penuh?" }.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(fullScreen(activity))

        view<View>(R.id.btnFontSize).performClick()
        idle()
        // last { it.listView != null } skips dialogs without a list, such as the earlier
        // confirmation, and picks position 4 of the font-size list.
        ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last { it.listView != null }.listView.performItemClick(null, 4, 4L) // 22
        idle()
        assertEquals(22f, getPreferences().getFloat("fontSize", 0f))
        // textSize is in pixels, so the stored 22 sp is multiplied by scaledDensity: at a
        // scaledDensity of 1.0 that is 22 px.
        assertEquals(22f * activity.resources.displayMetrics.scaledDensity, rows()[0].textSize)
        // A new screen starts with the stored settings
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The fragment field is switched to the new screen so that found() and rows() read it. Its
        // font size and full-screen state come only from what was stored.
        idle()
        fragment = again.supportFragmentManager.fragments.first { it is MainFragment } as MainFragment
        found()
        assertEquals(22f * activity.resources.displayMetrics.scaledDensity, rows()[0].textSize)
        assertFalse(fullScreen(again))
    }

    @Test
    fun unitClickOpensEditorWhoseSaveAddsPersonalRowFoundBySearch() {
        // With the default mode only B1234ABC starts with B.
        type(30) // B
        assertEquals(listOf("B1234ABC"), found())
        rows()[0].performClick()
        // Robolectric records the started intent instead of launching it, so the editor is built
        // from that intent by hand below.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(EditDataActivity::class.java.name, intent.component!!.className)
        assertEquals("B1234ABC", intent.getStringExtra("UNIT_NOPOL"))
        // ADD_DATA false opens the editor on the existing unit named by UNIT_NOPOL.
        assertEquals(false, intent.getBooleanExtra("ADD_DATA", true))
        val editor = Robolectric.buildActivity(EditDataActivity::class.java, intent).setup().get()
        assertEquals("AVANZA", editor.findViewById<EditText>(R.id.etMobil).text.toString())
        // The stored balance 87500000 is shown with dots as thousands separators.
        assertEquals("87.500.000", editor.findViewById<EditText>(R.id.etSaldo).text.toString())
        editor.findViewById<EditText>(R.id.etNama).setText("BUDI S")
        editor.findViewById<View>(R.id.btnSave).performClick()
        idle()
        assertEquals("Data tersimpan", ShadowToast.getTextOfLatestToast())
        assertEquals(true, editor.isFinishing)
        // Cleared before resume so that found() waits for the list reloaded on return.
        fragment.viewModel.units.value = null
        // Pausing and resuming stands in for returning from the editor, and it triggers the
        // reload.
        controller.pause().resume() // back on the main screen
        // The original row stays, and the save adds B1234ABC@, the copy with the @ suffix, which
        // sorts after it.
        assertEquals(listOf("B1234ABC", "B1234ABC@"), found())
        assertEquals("BUDI S", fragment.listController.units[1].nama)
        // The balance is saved without separators, although the editor showed 87.500.000.
        assertEquals("87500000", fragment.listController.units[1].saldo)

        // Tambah opens a new unit with the typed nopol; a blank nopol is refused
        view<View>(R.id.btnAdd).performClick()
        // Tambah passes the current query, B, as the new plate with ADD_DATA true.
        val add = shadowOf(activity).nextStartedActivity
        assertEquals("B", add.getStringExtra("UNIT_NOPOL")!!.uppercase())
        assertEquals(true, add.getBooleanExtra("ADD_DATA", false))
        val blank = Robolectric.buildActivity(EditDataActivity::class.java, add).setup().get()
        // A single space counts as blank, so the save is refused with a toast and the editor stays
        // open.
        blank.findViewById<EditText>(R.id.etNopol).setText(" ")
        blank.findViewById<View>(R.id.btnSave).performClick()
        assertEquals("Nopol harus diisi", ShadowToast.getTextOfLatestToast())
        assertEquals(false, blank.isFinishing)
        blank.findViewById<EditText>(R.id.etNopol).setText("F 6666 GG")
        blank.findViewById<View>(R.id.btnSave).performClick()
        // After the delete the query is F6. The stored F 6666 GG@ still matches, so spaces in the
        // plate are ignored when matching.
        type(67, 34, 13) // F 6: the plate is found without its space
        assertEquals(listOf("F 6666 GG@"), found())
    }
}
