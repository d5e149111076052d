package dtm.app.mobil.screen.main

import dtm.app.mobil.showFontSizeDialog

fun updateListSortClick(fragment: MainFragment3) {
    // Does nothing when the fragment is detached. The picked value becomes the sort type.
    fragment.activity?.showFontSizeDialog {
        fragment.listAdapter.setSortType(it)
        fragment.listAdapter.notifyDataSetChanged()
    }
}
