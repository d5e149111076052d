package dtm.app.mobil.screen.mydata

import dtm.app.mobil.data.db.UnitEntity

/** Fungsi yang meneruskan daftar unit terbaru ke MyDataFragment. */
internal class UnitListConsumer(
    private val fragment: MyDataFragment
) : (List<UnitEntity>) -> Unit {
    override fun invoke(list: List<UnitEntity>) {
        fragment.setUnitList(list)
    }
}
