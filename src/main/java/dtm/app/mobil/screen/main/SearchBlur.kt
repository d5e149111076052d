/*
 * Closes the top search bar, hands focus back to the main etSearch field and clears
 * isTopSearchVisible; searchFocus does the reverse.
 */
package dtm.app.mobil.screen.main

import android.widget.RelativeLayout
import dtm.app.mobil.common.view.KeyboardLessEditText
import dtm.app.mobil.hide
import dtm.app.mobil.show

internal fun searchBlur(
    fragment: MainFragment,
    searchTopLayout: RelativeLayout,
    etSearchTop: KeyboardLessEditText,
    etSearch: KeyboardLessEditText
) {
    searchTopLayout.hide()
    etSearchTop.clearFocus()
    etSearch.show()
    etSearch.requestFocus()
    fragment.isTopSearchVisible = false
}
