/*
 * Opens the top search bar, makes etSearch invisible, moves focus to etSearchTop and sets
 * isTopSearchVisible; searchBlur undoes it.
 */
package dtm.app.mobil.screen.main

import android.widget.RelativeLayout
import dtm.app.mobil.common.view.KeyboardLessEditText
import dtm.app.mobil.invisible
import dtm.app.mobil.show

internal fun searchFocus(
    fragment: MainFragment,
    searchTopLayout: RelativeLayout,
    etSearch: KeyboardLessEditText,
    etSearchTop: KeyboardLessEditText
) {
    fragment.isTopSearchVisible = true
    searchTopLayout.show()
    etSearch.invisible()
    etSearchTop.requestFocus()
}
