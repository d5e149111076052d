/*
 * Runs the offline unit search. Every text change goes to MainViewModel.setKeyword, which searches
 * again, and the results on viewModel.units reach UnitListObserver; submitUnits is the way into
 * the adapter. Two fields share the input: etSearch is the usual one and etSearchTop an alternate
 * opened by long press or btnTop. isTopSearchVisible decides which field feeds the keyword. The
 * custom KbView stands in for the system keyboard, and its close key also collapses the top
 * search. The list mode, font sizes, full screen and character search are stored preferences,
 * changed from the buttons and the options menu.
 */
package dtm.app.mobil.screen.main

import android.app.AlertDialog
import android.inputmethodservice.Keyboard
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dtm.app.mobil.R
import dtm.app.mobil.common.base.BaseFragment
import dtm.app.mobil.common.view.KbView
import dtm.app.mobil.common.view.KeyboardLessEditText
import dtm.app.mobil.common.view.KeyboardListener
import dtm.app.mobil.data.db.UnitEntity
import dtm.app.mobil.getPreferences
import dtm.app.mobil.hide
import dtm.app.mobil.putValue
import dtm.app.mobil.screen.main.adapter.UnitAdapter
import dtm.app.mobil.show
import dtm.app.mobil.worker.DataSyncWorkerSqlite
import org.koin.androidx.viewmodel.ext.android.viewModel

/** The offline search over DataEntity, typed on the app's own keyboard. */
class MainFragment : BaseFragment() {
    /**
     * Scoped to this fragment, so this is a separate MainViewModel from the one MainActivity
     * holds.
     */
    val viewModel by viewModel<MainViewModel>()
    /**
     * Created with the fragment and kept when the view is recreated; clicks on rows go to
     * UnitItemClickListener.
     */
    val listController = UnitAdapter(UnitItemClickListener(this))
    /**
     * Read once when the fragment is constructed; applyFilter passes the current value to the view
     * model after it changes.
     */
    var isCharSearchActive = getPreferences().getBoolean("cari_bebas", false)
    /**
     * Set when the custom keyboard opens and cleared in collapseSearch.
     */
    var isSearchOpen = false
    /**
     * Set by searchFocus and cleared by searchBlur; etSearchTop only updates the keyword while
     * this is true.
     */
    var isTopSearchVisible = false

    /**
     * These getters look the view up again on every access through requireView, so they work only
     * while the fragment's view exists.
     */
    private val etSearch get() = requireView().findViewById<KeyboardLessEditText>(R.id.etSearch)!!
    private val etSearchTop get() = requireView().findViewById<KeyboardLessEditText>(R.id.etSearchTop)!!
    private val searchTopLayout get() = requireView().findViewById<RelativeLayout>(R.id.searchTopLayout)!!
    private val kbView get() = requireView().findViewById<KbView>(R.id.kbView)!!

    override fun getLayoutId() = R.layout.fragment_main

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onViewCreated() {
        requireView().findViewById<RecyclerView>(R.id.rvMain)!!.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = listController
        }
        kbView.keyboard = Keyboard(requireContext(), R.xml.keyboard)
        kbView.setActivity(requireActivity())
        kbView.setListener(object : KeyboardListener {
            override fun onCloseKey() = collapseSearch()
        })
        // A tap opens the custom keyboard; a long press switches the input to the top field.
        etSearch.setOnClickListener { openKeyboard() }
        etSearch.setOnLongClickListener {
            searchFocus(this, searchTopLayout, etSearch, etSearchTop)
            true
        }
        // Each change is trimmed and searched at once; search disposes of the previous job, so
        // only the latest keyword updates the list.
        etSearch.doAfterTextChanged { viewModel.setKeyword(it.toString().trim()) }
        // While hidden, the top field does not feed the keyword, so text left in it cannot
        // override etSearch.
        etSearchTop.doAfterTextChanged { if (isTopSearchVisible) viewModel.setKeyword(it.toString().trim()) }
        // Losing focus while the top field is shown hands the input back to etSearch.
        etSearchTop.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus && isTopSearchVisible) searchBlur(this, searchTopLayout, etSearchTop, etSearch)
        }
        requireView().findViewById<View>(R.id.btnTop)!!.setOnClickListener {
            if (isTopSearchVisible) viewCreatedSearchOff(this, searchTopLayout, etSearchTop, etSearch)
            else viewCreatedSearchOn(this, searchTopLayout, etSearch, etSearchTop)
        }
        requireView().findViewById<View>(R.id.emptyLayout)!!.setOnClickListener {
            ViewCreatedClickAction(it, searchTopLayout, etSearch, etSearchTop).onClick()
        }
        requireView().findViewById<View>(R.id.btnAdd)!!.setOnClickListener { viewCreatedSearchSubmit(this, etSearch, etSearchTop) }
        requireView().findViewById<View>(R.id.listTypeBtn)!!.setOnClickListener { updateListModeClick(this) }
        requireView().findViewById<View>(R.id.btnFontSize)!!.setOnClickListener { updateListFontSizeClick(this) }
        requireView().findViewById<View>(R.id.btnSearchMode)!!.setOnClickListener {
            // The dialog passes the tapped index, and the listener gets the same list to map it
            // back; tapping the second row gives 1, which is "Noka".
            val modes = listOf("Nopol", "Noka", "Nosin")
            val listener = ChangeSearchModeDialogListener(this, modes)
            AlertDialog.Builder(requireContext()).setItems(modes.toTypedArray()) { d, i -> listener(d, i) }.show()
        }
        // Both observers are tied to viewLifecycleOwner, so they detach with the view and a
        // recreated view does not add them twice.
        viewModel.units.observe(viewLifecycleOwner, UnitListObserver(this))
        DataSyncWorkerSqlite.stateLiveData.observe(viewLifecycleOwner, ProgressObserver(this))
        etSearch.requestFocus()
        // A missing IS_FULLSCREEN preference counts as true, so full screen is on by default.
        if (getPreferences().getBoolean("IS_FULLSCREEN", true)) requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // Only stores the flag; the search in onResume is the first to use it.
        viewModel.setCharSearch(isCharSearchActive)
    }

    // Searches when the screen shows, so that back from the editor the list holds the saved rows
    override fun onResume() {
        super.onResume()
        reloadUnits()
    }

    private fun openKeyboard() {
        kbView.show()
        isSearchOpen = true
    }

    fun submitUnits(units: List<UnitEntity>) = listController.submit(units)

    /**
     * If the top field is open, the input switches back to etSearch before the keyboard hides.
     */
    fun collapseSearch() {
        if (isTopSearchVisible) viewCreatedSearchOff(this, searchTopLayout, etSearchTop, etSearch)
        kbView.hide()
        isSearchOpen = false
    }

    /**
     * Needed after isCharSearchActive changes, because setCharSearch on its own does not search
     * again.
     */
    fun applyFilter() {
        viewModel.setCharSearch(isCharSearchActive)
        viewModel.search()
    }

    fun reloadUnits() = viewModel.search()

    /**
     * invalidateAllKeys redraws every key, so a changed keyboard font size shows.
     */
    fun applyKbFontSize() = kbView.invalidateAllKeys()

    fun applyFullScreen(isFullScreen: Boolean) {
        val window = requireActivity().window
        if (isFullScreen) window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        else window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // The stored value is the opposite of the argument, matching the window state set above:
        // true clears FLAG_FULLSCREEN and stores false.
        putValue(getPreferences(), "IS_FULLSCREEN", !isFullScreen)
    }

    @Deprecated("Deprecated in Java")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // This is the same key isCharSearchActive is read from; its hashCode is that item's id, so
        // MenuItemClickListener can tell it apart.
        val menuKey = "cari_bebas"
        val items = mapOf(-960427818 to "Mode Daftar", 499103292 to "Ukuran Font Keyboard",
            -1339440860 to "Ukuran Font Daftar", -31733215 to "Layar Penuh", menuKey.hashCode() to "Pencarian Karakter")
        val listener = MenuItemClickListener(this, items, menuKey)
        // mapOf keeps insertion order, so the items get order values 10 to 14 in the listed
        // sequence and come after the activity's items, which use 0 to 6.
        items.entries.forEachIndexed { i, (id, title) -> menu.add(0, id, 10 + i, title).setOnMenuItemClickListener(listener) }
    }
}
