/*
 * Click action that swaps the main search field for the top search bar.
 */
package dtm.app.mobil.screen.main

import android.view.View
import android.widget.RelativeLayout
import dtm.app.mobil.common.view.KeyboardLessEditText
import dtm.app.mobil.invisible
import dtm.app.mobil.show

class ViewCreatedClickAction(
    private val thisClick: View,
    private val searchTopLayout: RelativeLayout,
    private val etSearch: KeyboardLessEditText,
    private val etSearchTop: KeyboardLessEditText
) {

    fun onClick() {
        searchTopLayout.show()
        etSearch.invisible()

        // Runs after the top layout is shown, so the field receiving focus is visible.
        etSearchTop.requestFocus()
    }
}
