/*
 * Closes the top search bar: marks it hidden on the fragment, hides its layout and moves focus
 * from etSearchTop back to etSearch.
 */
package dtm.app.mobil.screen.main

import android.widget.RelativeLayout
import dtm.app.mobil.common.view.KeyboardLessEditText
import dtm.app.mobil.hide
import dtm.app.mobil.show

fun viewCreatedSearchOff(fragment: MainFragment, layoutSearch : RelativeLayout, etSearchTop :KeyboardLessEditText, etSearch: KeyboardLessEditText) {
    fragment.isTopSearchVisible = false
    layoutSearch.hide()
    etSearchTop.clearFocus()
    etSearch.show()
    etSearch.requestFocus()
}
