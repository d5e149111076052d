/*
 * Lists InfoDataModel rows, each with a lesing, a count and a checkbox, and narrows them with a
 * text filter. Binding, item count, checkbox toggles and getSelectedItems all read filteredItems,
 * and publishResults swaps that list. A checkbox click flips the model's isSelected and passes the
 * new selected count to onClickItem. Filtered lists hold the same model objects, so a selection
 * outlives filter changes.
 */
package dtm.app.mobil.screen.keloladata

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dtm.app.mobil.R
import dtm.app.mobil.data.model.InfoDataModel
import java.util.Locale

class KelolaDataAdapter(
    private val context: Context,
    val items: ArrayList<InfoDataModel>,
    val onClickItem: (Int) -> Unit,
) : RecyclerView.Adapter<KelolaDataAdapter.KelolaDataViewHolder>(), Filterable {
    /**
     * Starts as the very list passed in as items, not a copy, until the first filter result
     * replaces it.
     */
    private var filteredItems: ArrayList<InfoDataModel> = items

    /**
     * Counts only selected rows that pass the current filter; selected rows hidden by it are left
     * out.
     */
    fun getSelectedItems() = filteredItems.filter { it.isSelected }

    class KelolaDataViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(infoDataModel: InfoDataModel) {
            tvLesing.text = infoDataModel.lesing
            tvJumlah.text = infoDataModel.jumlah.toString()
        }

        private val tvLesing: TextView = view.findViewById(R.id.tvLesing)
        private val tvJumlah: TextView = view.findViewById(R.id.tvJumlah)
        val cb: CheckBox = view.findViewById(R.id.cb)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): KelolaDataViewHolder {
        return KelolaDataViewHolder(
            LayoutInflater.from(context).inflate(R.layout.item_kelola_data, parent, false)
        )
    }

    override fun onBindViewHolder(holder: KelolaDataViewHolder, position: Int) {
        // The position stored at bind time is what the click listener reads back to find its
        // model.
        holder.cb.tag = position
        holder.cb.isChecked = filteredItems[position].isSelected
        holder.cb.setOnClickListener {
            val pos = holder.cb.tag as Int
            // The flag lives on the model, not the view, so it survives recycling and is restored
            // from isSelected on each rebind.
            filteredItems[pos].isSelected = !filteredItems[pos].isSelected
            onClickItem.invoke(this.getSelectedItems().size)
        }

        holder.bind(filteredItems[position])
    }

    override fun getItemCount(): Int {
        return filteredItems.size
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                // Null or empty text shows all items; otherwise a case-insensitive substring match
                // on lesing, so "ab" keeps "xAbc".
                // Runs on a worker thread: the shown list changes only in publishResults.
                val result = when (val key = constraint?.toString() ?: "") {
                    "" -> {
                        items
                    }
                    else -> {
                        ArrayList(items.filter{
                            it.lesing.lowercase(Locale.getDefault()).contains(key.lowercase(Locale.getDefault()))
                        })
                    }
                }

                return FilterResults().apply { values = result }
            }

            override fun publishResults(constraint: CharSequence?, result: FilterResults?) {
                filteredItems = result?.values as ArrayList<InfoDataModel>
                // The whole list may change, so every row is redrawn.
                notifyDataSetChanged()
            }
        }
    }
}
