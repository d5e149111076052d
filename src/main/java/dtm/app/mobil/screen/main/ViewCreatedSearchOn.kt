/*
 * Opens the top search bar: marks it visible, shows its layout, makes etSearch invisible and
 * focuses etSearchTop.
 */
package dtm.app.mobil.screen.main

import android.widget.RelativeLayout
import dtm.app.mobil.common.view.KeyboardLessEditText
import dtm.app.mobil.invisible
import dtm.app.mobil.show

fun viewCreatedSearchOn(fragment: MainFragment, layoutSearch : RelativeLayout, etSearch: KeyboardLessEditText, etSearchTop :KeyboardLessEditText) {
    fragment.isTopSearchVisible = true
    layoutSearch.show()
    etSearch.invisible()
    etSearchTop.requestFocus()
}
