/*
 * Holds the same n and p fields as AppEntity, but without an id.
 */
package dtm.app.mobil.data.model

data class AppModel(
    val n: String,
    val p: String,
)
