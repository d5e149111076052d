/*
 * Toggles the list between modes 1 and 2, keeping the stored listMode preference, the list
 * controller and the listTypeBtn icon in step, then refreshes the list.
 */
package dtm.app.mobil.screen.main

import android.widget.ImageView
import dtm.app.mobil.R
import dtm.app.mobil.getPreferences
import dtm.app.mobil.putInt

fun updateListModeClick(fragment: MainFragment) {
    // An unset preference counts as 1, so the first tap picks 2; any value other than 1 returns to
    // 1.
    var mode = getPreferences().getInt("listMode", 1)
    if (mode == 1) {
        getPreferences().putInt("listMode", 2)
        fragment.listController.setListMode(2)
        fragment.requireView().findViewById<ImageView>(R.id.listTypeBtn)
            .setImageResource(R.drawable.ic_view_list)
    } else {
        getPreferences().putInt("listMode", 1)
        fragment.listController.setListMode(1)
        fragment.requireView().findViewById<ImageView>(R.id.listTypeBtn)
            .setImageResource(R.drawable.ic_view_column)
    }

    fragment.listController.refresh()
}
