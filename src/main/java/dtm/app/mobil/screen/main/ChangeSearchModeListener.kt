/*
 * Dialog choice handler: relabels the search field hint with the picked mode and sets the
 * fragment's searchByNopol flag.
 */
package dtm.app.mobil.screen.main

import android.content.DialogInterface
import dtm.app.mobil.R
import dtm.app.mobil.common.view.KeyboardLessEditText

class ChangeSearchModeListener(private val fragment: MainOnlineFragment, private val listMode: List<String>) : (DialogInterface, Int) -> Unit {

    override fun invoke(di: DialogInterface, i: Int) = with(fragment) {
        val etSearch = fragment.findCachedViewById(R.id.etSearch) as KeyboardLessEditText
        etSearch.hint = "Cari ${listMode[i]} "

        // Only the first choice, index 0, enables it.
        fragment.searchByNopol = i == 0
    }
}
