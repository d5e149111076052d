/*
 * Handles clicks on the main screen's menu items by matching the item id against menuKey's hash
 * and a fixed set of ids. Each branch either changes a stored preference or opens a dialog, and
 * then pushes the result into MainFragment. The dialog branches update the fragment only inside
 * the dialog callback.
 */
package dtm.app.mobil.screen.main

import android.view.MenuItem
import android.widget.Toast
import androidx.core.content.ContextCompat
import dtm.app.mobil.R
import dtm.app.mobil.getPreferences
import dtm.app.mobil.putValue
import dtm.app.mobil.showFontSizeDialog
import dtm.app.mobil.showKbFontSizeDialog
import org.jetbrains.anko.alert

/**
 * Menu item click listener for dynamic menu items
 */
internal class MenuItemClickListener(
    private val fragment: MainFragment,
    private val map: Map<*, *>,
    private val menuKey: String
) : MenuItem.OnMenuItemClickListener {

    /**
     * Returns true for every item, so the click counts as consumed even when no branch matches the
     * id.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            // Char Search toggle
            menuKey.hashCode() -> {
                // The fragment field is flipped first. That new value is what gets saved under
                // cari_bebas, sent to the view model and used to pick the toast text.
                fragment.isCharSearchActive = !fragment.isCharSearchActive
                putValue(getPreferences(), "cari_bebas", fragment.isCharSearchActive)
                val message = if (fragment.isCharSearchActive) "Pencarian Awal Karakter NonAktif" else "Pencarian Awal Karakter Aktif"
                Toast.makeText(fragment.requireActivity(), message, Toast.LENGTH_SHORT).show()
                fragment.viewModel.setCharSearch(fragment.isCharSearchActive)
                // applyFilter runs after setCharSearch, so filtering happens with the updated
                // char-search setting.
                fragment.applyFilter()
            }

            // Toggle list mode (column/row)
            -960427818 -> {
                // A missing value counts as 1, so the first tap switches to mode 2. Any value
                // other than 1 switches back to 1, and the icon is swapped to match.
                val listMode = getPreferences().getInt("listMode", 1)
                if (listMode == 1) {
                    putValue(getPreferences(), "listMode", 2)
                    fragment.listController.setListMode(2)
                    item.icon = ContextCompat.getDrawable(fragment.requireContext(), R.drawable.ic_view_list_black)
                } else {
                    putValue(getPreferences(), "listMode", 1)
                    fragment.listController.setListMode(1)
                    item.icon = ContextCompat.getDrawable(fragment.requireContext(), R.drawable.ic_view_column_black)
                }
                fragment.listController.refresh()
            }
            //Menu Ubah Font Pencarian Keyboard
            499103292 -> {
                fragment.activity?.showKbFontSizeDialog {
                    fragment.applyKbFontSize()
                    fragment.reloadUnits()
                }
            }

            // Menu Ubah Font Daftar
            -1339440860 -> {
                fragment.activity?.showFontSizeDialog { newSize ->
                    fragment.listController.setFontSize(newSize)
                    fragment.listController.refresh()
                }
            }

            // Toggle full screen
            -31733215 -> {
                // The dialog prompt and applyFullScreen both use the value read here, and a
                // missing IS_FULLSCREEN counts as true.
                val isFullScreen = getPreferences().getBoolean("IS_FULLSCREEN", true)
                fragment.requireActivity().alert {
                    title = "Layar Penuh"
                    message = if (isFullScreen) "Nonaktifkan Layar Penuh?" else "Aktifkan Layar Penuh?"
                    positiveButton("Ya") { dialog ->
                        dialog.dismiss()
                        fragment.applyFullScreen(isFullScreen)
                    }
                    negativeButton("Batal", DismissDialogAction)
                    show()
                }
            }
        }
        return true
    }
}
