/*
 * Opens the tester screen from the main menu as a level "3" user, then drives its text field and
 * its add and delete buttons against the "tester" node in FirebaseDatabase. A comma list is saved
 * as a list and the field is cleared. Blank input gives the "Form Kosong" toast and leaves the
 * node unchanged. Deleting by the node's name removes it. The last part checks that a write
 * started just before the screen reopens still lands.
 */
package dtm.app.mobil.screen.fdb

import android.os.Looper
import android.widget.EditText
import com.google.firebase.database.FirebaseDatabase
import dtm.app.mobil.R
import dtm.app.mobil.signIn
import dtm.app.mobil.screen.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FdbFragmentTest {
    @Test
    fun testerListIsSavedAndKeysDeleted() {
        signIn(level = "3")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val menu = RoboMenu(activity)
        // The menu has to be filled before item 7 can be found.
        activity.onCreateOptionsMenu(menu)
        activity.onOptionsItemSelected(menu.findItem(7))
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        val field = activity.findViewById<EditText>(R.id.form_childs)
        val tester = FirebaseDatabase.getInstance().reference.child("tester")
        fun click(text: String, button: Int) {
            field.setText(text)
            activity.findViewById<android.view.View>(button).performClick()
            looper.idle()
        }
        // The input is split at the comma and saved as the list a, b.
        click("a,b", R.id.btnAddUser)
        assertEquals(listOf("a", "b"), tester.getValue())
        assertEquals("", field.text.toString())
        for (button in listOf(R.id.btnAddUser, R.id.btnDelete)) {
            // Two spaces count as empty for both buttons.
            click("  ", button)
            assertEquals("Form Kosong", ShadowToast.getTextOfLatestToast())
            assertEquals(listOf("a", "b"), tester.getValue())
        }
        // The typed text names the node to delete; here it is the whole tester node.
        click("tester", R.id.btnDelete)
        assertNull(tester.getValue())
        assertEquals("", field.text.toString())

        // The screen is opened anew before the database answers the first one
        field.setText("b")
        activity.findViewById<android.view.View>(R.id.btnAddUser).performClick()
        activity.onOptionsItemSelected(menu.findItem(7))
        // Runs the replacement at once, so the first screen is gone before the looper delivers the
        // write's completion.
        activity.supportFragmentManager.executePendingTransactions()
        looper.idle()
        assertEquals(listOf("b"), tester.getValue())
    }
}
