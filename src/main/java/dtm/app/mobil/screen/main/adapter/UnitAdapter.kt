/*
 * Shows the list given to submit, one TextView per unit. listMode and fontSize are read from
 * preferences when the adapter is created, and after that they change only through the setters. A
 * setter's change shows only after refresh redraws every row.
 */
package dtm.app.mobil.screen.main.adapter

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dtm.app.mobil.R
import dtm.app.mobil.data.db.UnitEntity
import dtm.app.mobil.getPreferences

interface UnitClickListener {
    fun onUnitClick(unit: UnitEntity)
}

/** The units of a search: one line each in list mode 1, every field in mode 2. */
class UnitAdapter(private val listener: UnitClickListener?) : RecyclerView.Adapter<UnitAdapter.UnitViewHolder>() {
    var units: List<UnitEntity> = emptyList()
        private set
    private var listMode = getPreferences().getInt("listMode", 1)
    private var fontSize = getPreferences().getFloat("fontSize", 16f)

    class UnitViewHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    fun submit(list: List<UnitEntity>) {
        units = list
        refresh()
    }

    fun setListMode(mode: Int) {
        listMode = mode
    }

    fun setFontSize(size: Float) {
        fontSize = size
    }

    fun refresh() = notifyDataSetChanged()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        UnitViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_unit, parent, false) as TextView)

    override fun onBindViewHolder(holder: UnitViewHolder, position: Int) {
        val unit = units[position]
        // In mode 1 a row reads nopol, mobil and lesing separated by two spaces; any other mode
        // shows toReadableString with every comma turned into a line break.
        holder.text.text = if (listMode == 1) "${unit.nopol}  ${unit.mobil}  ${unit.lesing}"
        else unit.toReadableString().replace(",", "\n")
        holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize)
        // With a null listener, a tap does nothing.
        holder.text.setOnClickListener { listener?.onUnitClick(unit) }
    }

    override fun getItemCount() = units.size
}
