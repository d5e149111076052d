/*
 * Lists the user's own rows and lets them be deleted by long press, imported from a file picked in
 * DocPickerActivity, or restored from a fixed backup file. Imports and restores both go through
 * ImportWorker. Its progress LiveData drives StateObserver, and the list reloads when the state
 * equals 2. A delete first asks for confirmation, then passes the row and its position to
 * DeleteDataAction or DeleteErrorHandler.
 */
package dtm.app.mobil.screen.mydata

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dtm.app.mobil.R
import dtm.app.mobil.common.base.BaseFragment
import dtm.app.mobil.common.docpicker.DocPickerActivity
import dtm.app.mobil.common.view.LoadingDialog
import dtm.app.mobil.data.db.UnitEntity
import dtm.app.mobil.screen.importdata.ImportViewModel
import dtm.app.mobil.screen.importdata.ImportWorker
import dtm.app.mobil.show
import org.jetbrains.anko.alert
import org.koin.android.ext.android.getKoin
import org.koin.core.scope.ScopeDefinition
import java.io.File

/** The user's own rows: list, delete, import from a CSV, restore from the backup. */
class MyDataFragment : BaseFragment() {
    /**
     * The dependencies come lazily from Koin's root scope, and the view model below is built by
     * hand, so it belongs to this fragment instance and is not kept across configuration changes.
     */
    private val repository by lazy { RepositoryInjector(this, null, getKoin().getScope(ScopeDefinition.ROOT_SCOPE_ID), null).invoke() }
    private val connectivityChecker by lazy {
        ConnectivityCheckerInjector(this, null, getKoin().getScope(ScopeDefinition.ROOT_SCOPE_ID), null).invoke()
    }
    val viewModel by lazy { MyDataViewModel(repository, connectivityChecker) }
    /**
     * Scoped to this fragment through viewModels(); importData stores the chosen path in it.
     */
    private val importViewModel by viewModels<ImportViewModel>()
    /**
     * Created with the fragment, so it outlives a recreated view.
     */
    val adapter = MyDataAdapter()
    var loadingDialog: LoadingDialog? = null
    var isLoadingShown = false

    override fun getLayoutId() = R.layout.fragment_my_data

    override fun onViewCreated() {
        requireView().findViewById<RecyclerView>(R.id.rvMyData)!!.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = this@MyDataFragment.adapter
        }
        requireView().findViewById<TextView>(R.id.btnRestore)!!.setOnClickListener(RestoreClickListener(this))
        requireView().findViewById<TextView>(R.id.btnImport)!!.setOnClickListener {
            @Suppress("DEPRECATION")
            startActivityForResult(Intent(requireContext(), DocPickerActivity::class.java), REQUEST_IMPORT)
        }
        ImportWorker.getProgress().observe(viewLifecycleOwner, StateObserver(this))
        // A second observer on the same progress reloads the list when the state equals 2; both
        // observers detach with the view.
        ImportWorker.getProgress().observe(viewLifecycleOwner) { if (it?.state == 2) loadData() }
        viewModel.errorLiveData.observe(viewLifecycleOwner) { Toast.makeText(requireContext(), it, Toast.LENGTH_SHORT).show() }
        loadData()
    }

    fun loadData() = viewModel.loadData(UnitListConsumer(this))

    fun setUnitList(list: List<UnitEntity>) = adapter.submit(list)

    @Suppress("DEPRECATION")
    fun restoreData() =
        ImportWorker.enqueue(File(Environment.getExternalStorageDirectory(), "DtmBackup/auto_backup.csv").absolutePath, true)

    fun importData(path: String) {
        importViewModel.text = path
        // The chosen path shows on screen before the import is queued.
        requireView().findViewById<TextView>(R.id.textFilePath)!!.apply { text = path }.show()
        ImportWorker.enqueue(path, false)
    }

    fun confirmDelete(unit: UnitEntity, position: Int) = requireActivity().alert {
        title = "Hapus Data"
        message = "Hapus ${unit.nopol}?"
        positiveButton("Ya") {
            it.dismiss()
            // Carries the row's nopol, mobil, lesing and nama to DeleteDataAction together with
            // the list position.
            val paramData = mapOf("nopol" to unit.nopol, "mobil" to unit.mobil, "lesing" to unit.lesing, "nama" to unit.nama)
            viewModel.deleteData(unit, DeleteDataAction(this@MyDataFragment, paramData, position), DeleteErrorHandler(this@MyDataFragment, position))
        }
        negativeButton("Batal") { it.dismiss() }
        show()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A different request code, a result other than RESULT_OK or a missing "path" extra is
        // ignored.
        val path = data?.getStringExtra("path")
        if (requestCode == REQUEST_IMPORT && resultCode == Activity.RESULT_OK && path != null) importData(path)
    }

    inner class MyDataAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val units = mutableListOf<UnitEntity>()

        fun submit(list: List<UnitEntity>) {
            // Copies the given list into its own, so later changes to the caller's list do not
            // show here.
            units.clear()
            units.addAll(list)
            notifyDataSetChanged()
        }

        fun removeItem(position: Int) {
            // Removes one row with an item animation instead of redrawing them all; the position
            // must still be inside the list.
            units.removeAt(position)
            notifyItemRemoved(position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_unit, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val unit = units[position]
            (holder.itemView as TextView).text = "${unit.nopol}  ${unit.mobil}  ${unit.lesing}"
            holder.itemView.setOnLongClickListener {
                // adapterPosition is read at the time of the press, because rows above may have
                // been removed since this row was bound.
                confirmDelete(unit, holder.adapterPosition)
                true
            }
        }

        override fun getItemCount() = units.size
    }

    companion object {
        /**
         * Only has to be unique among the results this fragment receives.
         */
        const val REQUEST_IMPORT = 7
    }
}
