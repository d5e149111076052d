/*
 * Shows a list of InfoDataModel records that the user can search, multi-select and delete.
 * KelolaDataViewModel drives the screen through observed streams: infoData replaces the contents
 * of the list the adapter displays, isRefreshing drives the pull-to-refresh spinner, and events
 * drive a progress dialog and the delete outcome. The adapter reports each selection change
 * through a callback that shows or hides the delete bar. searchView is set only in
 * onCreateOptionsMenu, so the delete-success handler and onBackPressed assume the options menu
 * already exists.
 */
package dtm.app.mobil.screen.keloladata

import android.app.SearchManager
import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import dtm.app.mobil.R
import dtm.app.mobil.common.base.BaseActivity
import dtm.app.mobil.common.base.Status
import dtm.app.mobil.data.model.InfoDataModel
import dtm.app.mobil.getVectorDrawable
import dtm.app.mobil.hide
import dtm.app.mobil.show
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.jetbrains.anko.alert
import org.jetbrains.anko.progressDialog
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.koin.androidx.viewmodel.ext.android.viewModel

class KelolaDataActivity : BaseActivity() {

    override val layoutId: Int
        get() = R.layout.activity_kelola_data
    private val viewModel by viewModel<KelolaDataViewModel>()
    private lateinit var mAdapter: KelolaDataAdapter
    /**
     * Handed to the adapter at construction and afterwards only cleared, refilled or trimmed in
     * place, never reassigned.
     */
    private val items = ArrayList<InfoDataModel>()
    private lateinit var searchView: SearchView
    /**
     * Snapshot of the selection taken when delete is tapped; the success event removes exactly
     * these items, even if the selection changed while the request ran.
     */
    private var selectedItems = emptyList<InfoDataModel>()
    private val rv by lazy { findViewById<RecyclerView>(R.id.rv)!! }
    private val swipeRefresh by lazy { findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)!! }
    private val shapeHapus by lazy { findViewById<View>(R.id.shapeHapus)!! }
    private val btnHapus by lazy { findViewById<View>(R.id.btnHapus)!! }

    /**
     * Built on first use and not cancellable, so the user cannot dismiss it while a delete is in
     * progress.
     */
    private val pd by lazy {
        progressDialog("Loading...", "Hapus Data") {
            setCancelable(false)
        }
    }

    override fun onViewCreated(savedInstanceState: Bundle?) {
        supportActionBar?.title = "Kelola Data"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        shapeHapus.hide()
        // The callback receives the number of selected rows; the delete bar is visible only while
        // that number is at least one.
        mAdapter = KelolaDataAdapter(this, items, onClickItem = { count->
            if(count > 0) shapeHapus.show() else shapeHapus.hide()
        })
        rv.layoutManager = LinearLayoutManager(this)
        rv.setHasFixedSize(true)
        rv.adapter = mAdapter
        val itemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        val drawableCompat = this.getVectorDrawable(R.drawable.divider_list)
        // If the vector drawable cannot be loaded, the decoration keeps its default divider.
        if (drawableCompat != null) itemDecoration.setDrawable(drawableCompat)
        rv.addItemDecoration(itemDecoration)
        // Creates the view model if it does not exist yet
        viewModel

        swipeRefresh.setOnRefreshListener {
            viewModel.loadInfo()
        }
    }

    override fun observeViewModel() {
        observe(viewModel.isRefreshing) {
            swipeRefresh.isRefreshing = it
        }
        observe(viewModel.infoData) {
            items.clear()
            items.addAll(it)
            mAdapter.notifyDataSetChanged()
        }
        // The delete button gets its click handler and the theme's selectableItemBackground, which
        // is resolved to a resource id at runtime, so it shows touch feedback.
        btnHapus.run {
            this.onClick {
                deleteData()
            }
            val outValue = TypedValue()
            context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
            setBackgroundResource(outValue.resourceId)
        }
        observe(viewModel.events) {
            when(it.status) {
                Status.Loading -> pd.show()
                Status.Error -> {
                    pd.cancel()
                    Toast.makeText(this, "Error : ${it.message}", Toast.LENGTH_SHORT).show()
                }
                Status.Success -> {
                    pd.cancel()
                    // Comparing to true also covers null data: a false or null result leaves the
                    // list and the delete bar unchanged.
                    if(it.data == true) {
                        shapeHapus.hide()
                        // Removal matches by InfoDataModel equality against the snapshot taken in
                        // deleteData.
                        items.removeAll(selectedItems)
                        // Filtering again drops them from a search result too (an empty query shows all)
                        mAdapter.filter.filter(searchView.query)
                    }
                }
            }
        }
    }

    private fun deleteData() {
        // If nothing is selected, no dialog appears and the view model is never called; only a
        // toast is shown.
        selectedItems = mAdapter.getSelectedItems()
        if(selectedItems.isNotEmpty())
            this.alert {
                title = "Hapus Data"
                message = "Apakah anda yakin ingin menghapus data yg di pilih?"
                positiveButton("Ya"){
                    it.dismiss()
                    // The dialog is dismissed before the request starts; progress and the result
                    // then arrive through the events observer.
                    viewModel.deleteSelection(selectedItems)
                }
                negativeButton("Tidak"){
                    it.dismiss()
                }
                show()
            }
        else
            Toast.makeText(this, "Pilih salah satu lesing untuk dihapus", Toast.LENGTH_SHORT).show()
    }


    //['action menu]
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.search, menu)
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchView = menu?.findItem(R.id.action_search)?.actionView as SearchView
        searchView.apply {
            // Stops the keyboard from opening its full-screen extract editor, for example in
            // landscape.
            imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
            this.inputType = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            setSearchableInfo(searchManager.getSearchableInfo(componentName))
            // Without this limit, the expanded search field would stop short of the full toolbar
            // width.
            maxWidth = Int.MAX_VALUE
            setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    mAdapter.filter.filter(query)
                    // Returning false leaves the SearchView's default submit handling in place
                    // after the list is filtered.
                    return false
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                    mAdapter.filter.filter(newText)
                    return false
                }
            })
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> this.onBackPressed()
            // Consumes the tap so the superclass does not handle it; the SearchView expands by
            // itself.
            R.id.action_search -> return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // Back first collapses an open search field and only leaves the screen on a second press.
        if (!searchView.isIconified) {
            searchView.isIconified = true
            return
        }
        super.onBackPressed()
    }
}
