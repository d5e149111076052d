/*
 * Mutable record in which every field has a default and isSelected starts false.
 */
package dtm.app.mobil.data.model

data class InfoDataModel(var id: Long = 0, var lesing: String="", var jumlah: Int = 0, var isSelected: Boolean = false)
