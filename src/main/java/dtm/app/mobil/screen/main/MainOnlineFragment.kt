/*
 * Searches units on the backend, one page at a time. btnSearch sends the trimmed query with either
 * the nopol or the noka field, and btnLoadMore asks for the next page by scrollId. Both answers
 * reach ResultListener, which empties unitList for a new search and then lets SearchResultListener
 * handle the response. The adapter is handed unitList itself, so every change to that list shows
 * after the adapter is refreshed.
 */
package dtm.app.mobil.screen.main

import android.app.AlertDialog
import android.inputmethodservice.Keyboard
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.gson.Gson
import dtm.app.mobil.R
import dtm.app.mobil.common.base.BaseFragment
import dtm.app.mobil.common.view.KbView
import dtm.app.mobil.common.view.KeyboardLessEditText
import dtm.app.mobil.common.view.KeyboardListener
import dtm.app.mobil.data.db.UnitEntity
import dtm.app.mobil.hide
import dtm.app.mobil.screen.main.adapter.UnitAdapter
import dtm.app.mobil.show
import org.jetbrains.anko.alert
import org.json.JSONObject
import org.koin.android.ext.android.getKoin
import org.koin.core.scope.ScopeDefinition

/** Searches the backend, a page at a time. */
class MainOnlineFragment : BaseFragment() {
    /**
     * Sent by loadMore as the "scroll_id" parameter; a null value is sent as an empty string.
     */
    var scrollId: String? = ""
    /**
     * UnitAdapter.submit keeps this reference rather than a copy, so clearing or filling the list
     * changes what the adapter shows.
     */
    val unitList = mutableListOf<UnitEntity>()
    var adapter: UnitAdapter? = null
    /**
     * Picks the "field" query parameter: true sends "nopol", false sends "noka".
     */
    var searchByNopol = true
    private val gson = Gson()

    override fun getLayoutId() = R.layout.fragment_main_online

    fun getGson() = gson

    /**
     * Returns null before the view exists or after it is gone, unlike requireView, which throws.
     */
    fun findCachedViewById(id: Int): View? = view?.findViewById(id)

    override fun onViewCreated() {
        // Each view gets a new adapter with a null listener, so tapping a row does nothing here;
        // the adapter starts with whatever unitList already holds.
        adapter = UnitAdapter(null).also { it.submit(unitList) }
        requireView().findViewById<RecyclerView>(R.id.rvMain)!!.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = this@MainOnlineFragment.adapter
        }
        val kbView = requireView().findViewById<KbView>(R.id.kbView)!!
        kbView.keyboard = Keyboard(requireContext(), R.xml.keyboard)
        kbView.setActivity(requireActivity())
        kbView.setListener(object : KeyboardListener {
            override fun onCloseKey() = kbView.hide()
        })
        val etSearch = findCachedViewById(R.id.etSearch) as KeyboardLessEditText
        etSearch.setOnClickListener { kbView.show() }
        etSearch.requestFocus()
        // The field is chosen from searchByNopol at the moment of the tap.
        requireView().findViewById<View>(R.id.btnSearch)!!.setOnClickListener { search(etSearch.text.toString().trim()) }
        requireView().findViewById<View>(R.id.btnLoadMore)!!.setOnClickListener { loadMore() }
        requireView().findViewById<View>(R.id.btnVersion)!!.setOnClickListener { CheckVersionClickAction(it, this).onClick() }
        requireView().findViewById<View>(R.id.btnSearchMode)!!.setOnClickListener {
            // Only two modes here: index 0 is Nopol and index 1 is Noka.
            val modes = listOf("Nopol", "Noka")
            val listener = ChangeSearchModeListener(this, modes)
            AlertDialog.Builder(requireContext()).setItems(modes.toTypedArray()) { d, i -> listener(d, i) }.show()
        }
    }

    /**
     * Resolved from Koin's root scope on the first search, not when the fragment is created.
     */
    private val connectivityChecker by lazy {
        ConnectivityCheckerInject(this, null, getKoin().getScope(ScopeDefinition.ROOT_SCOPE_ID), null).invoke()
    }

    fun search(query: String) {
        // Without a connection only a toast shows and no request is sent.
        if (!connectivityChecker.isConnected()) {
            Toast.makeText(requireContext(), "Tidak ada koneksi internet", Toast.LENGTH_SHORT).show()
            return
        }
        // setTag(this) tags the request with this fragment, so AndroidNetworking can cancel
        // requests by that tag.
        AndroidNetworking.get(UrlOnlineProvider())
            .addQueryParameter("q", query)
            .addQueryParameter("field", if (searchByNopol) "nopol" else "noka")
            .addHeaders("Authorization", AuthorizationHeaderProvider())
            .setTag(this)
            .build()
            .getAsJSONObject(ResultListener(true))
    }

    /**
     * The page is requested by scrollId, and ResultListener(false) does not clear unitList before
     * the response is handled.
     */
    fun loadMore() {
        AndroidNetworking.get(LoadMoreUrlProvider())
            .addQueryParameter("scroll_id", scrollId ?: "")
            .addHeaders("Authorization", AuthorizationHeaderProvider())
            .setTag(this)
            .build()
            .getAsJSONObject(ResultListener(false))
    }

    /**
     * Goes through the activity's view model, so the result reaches the activity's appVersion
     * observer; requireActivity throws when the fragment is detached.
     */
    fun checkVersion() = (requireActivity() as MainActivity).viewModel.checkVersion()

    /** Hands the answer to SearchResultListener (a new search's answer replaces the list); a new search that finds nothing offers to add the unit. */
    private inner class ResultListener(private val newSearch: Boolean) : JSONObjectRequestListener {
        private val listener = SearchResultListener(this@MainOnlineFragment)

        override fun onResponse(response: JSONObject) {
            // Cleared before the listener handles the response, so a new search replaces the old
            // rows instead of adding to them.
            if (newSearch) unitList.clear()
            listener.onResponse(response)
            // isAdded stops the dialog when the reply arrives after the fragment has left its
            // activity, where requireContext would throw.
            if (newSearch && unitList.isEmpty() && isAdded)
                requireContext().alert("Data tidak ditemukan. Tambahkan data baru?", "Info", ShowInfoAlertListener(this@MainOnlineFragment))
        }

        // Errors go straight to SearchResultListener and leave unitList as it is.
        override fun onError(anError: ANError) = listener.onError(anError)
    }
}
