/*
 * Dialog click callback that sets the fragment's etSearch hint from the listMode label at the
 * clicked index, then shows a short toast.
 */
package dtm.app.mobil.screen.main

import android.content.DialogInterface
import android.widget.Toast
import dtm.app.mobil.R
import dtm.app.mobil.common.view.KeyboardLessEditText

class ChangeSearchModeDialogListener(
    val fragment: MainFragment,
    val listMode: List<String>
) : (DialogInterface, Int) -> Unit {

    override fun invoke(dialog: DialogInterface, index: Int) {
        var etSearch = fragment.requireView().findViewById<KeyboardLessEditText>(R.id.etSearch)
        // An index outside listMode throws; index 0 uses the first label.
        etSearch.hint = "Cari " + listMode[index] + " "

        Toast.makeText(fragment.requireActivity(), "Maaf, Masih belum berfungsi saat ini", Toast.LENGTH_SHORT)
            .apply { show() }
    }
}
