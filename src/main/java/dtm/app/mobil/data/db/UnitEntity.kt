package dtm.app.mobil.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "units")
data class UnitEntity(
    var nopol : String = "",
    var mobil : String = "",
    var lesing : String = "",
    var overdue : String = "",
    var saldo : String = "",
    var cabang : String = "",
    var nama : String = "",
    var noka : String = "",
    var nosin : String = "",
){
    /**
     * Sits outside the constructor, so copy() leaves it 0; Room treats 0 as unset and assigns an
     * id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var id : Long = 0
    override fun toString(): String {
        return nopol
    }
    fun toReadableString(): String {
        return "nopol: " + nopol + "," +
                "mobil: " + mobil + "," +
                "lesing: " + lesing + "," +
                "ovd: " + overdue + "," +
                "saldo: " + saldo + "," +
                "cabang: " + cabang + "," +
                "nama: " + nama + "," +
                "noka: " + noka + "," +
                "nosin: " + nosin
    }


    /**
     * Units with the same nopol are equal whatever their id or other fields.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as UnitEntity

        if (nopol != other.nopol) return false

        return true
    }

    override fun hashCode(): Int {
        return nopol.hashCode()
    }
}
