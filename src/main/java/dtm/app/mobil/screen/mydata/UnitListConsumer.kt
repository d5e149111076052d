package dtm.app.mobil.screen.mydata

import dtm.app.mobil.DialogLambda
import dtm.app.mobil.data.db.UnitEntity
import kotlin.jvm.internal.Lambda

/** Lambda yang meneruskan daftar unit terbaru ke MyDataFragment. */
internal class UnitListConsumer(
    private val fragment: MyDataFragment
) : Lambda<Any?>(1), DialogLambda<Any?, Any?> {
    /**
     * Unchecked cast: a non-List argument throws here. Wrong element types fail only later, when
     * items are read.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(o: Any?): Any? {
        invoke(o as List<UnitEntity>)
        return Unit
    }

    fun invoke(list: List<UnitEntity>) {
        fragment.setUnitList(list)
    }
}
