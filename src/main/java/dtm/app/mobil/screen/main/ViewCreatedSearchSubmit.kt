/*
 * Opens EditDataActivity in add mode, passing the trimmed search text as UNIT_NOPOL.
 */
package dtm.app.mobil.screen.main

import org.jetbrains.anko.internals.AnkoInternals
import dtm.app.mobil.common.view.KeyboardLessEditText
import dtm.app.mobil.screen.editdata.EditDataActivity

fun viewCreatedSearchSubmit(fragment: MainFragment, etSearch: KeyboardLessEditText, etSearchTop :KeyboardLessEditText) {
    // etSearch text wins when both fields are filled; e.g. blank etSearch and top text " ab "
    // yields "ab", and two blank fields give an empty string.
    val currentLp = if (etSearch.text.toString().trim().isNotEmpty()) {
        etSearch.text.toString().trim()
    } else if (etSearchTop.text.toString().trim().isNotEmpty()) {
        etSearchTop.text.toString().trim()
    } else ""
    // UNIT_NOPOL carries the chosen string and ADD_DATA is always true.
    AnkoInternals.internalStartActivity(
        fragment.requireActivity(),
        EditDataActivity::class.java,
        arrayOf(Pair("UNIT_NOPOL", currentLp),
        Pair("ADD_DATA", true))
    )
}
