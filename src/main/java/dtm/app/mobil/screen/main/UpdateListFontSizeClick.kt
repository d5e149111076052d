package dtm.app.mobil.screen.main

import dtm.app.mobil.showFontSizeDialog

fun updateListFontSizeClick(fragment: MainFragment) {
    // Does nothing when the fragment is detached. The picked value becomes the list font size.
    fragment.activity?.showFontSizeDialog {
        fragment.listController.setFontSize(it)
        fragment.listController.refresh()
    }
}
