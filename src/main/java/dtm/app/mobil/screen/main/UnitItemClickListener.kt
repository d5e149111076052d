/*
 * Opens EditDataActivity for a tapped unit, passing the unit's nopol as UNIT_NOPOL and ADD_DATA as
 * false in the intent extras.
 */
package dtm.app.mobil.screen.main

import dtm.app.mobil.data.db.UnitEntity
import dtm.app.mobil.screen.editdata.EditDataActivity
import dtm.app.mobil.screen.main.adapter.UnitClickListener
import org.jetbrains.anko.startActivity

/**
 * Unit item click listener for opening edit data activity
 */
internal class UnitItemClickListener(
    private val fragment: MainFragment
) : UnitClickListener {

    override fun onUnitClick(unit: UnitEntity) {
        fragment.requireActivity().startActivity<EditDataActivity>(
            "UNIT_NOPOL" to unit.nopol,
            "ADD_DATA" to false
        )
    }
}
