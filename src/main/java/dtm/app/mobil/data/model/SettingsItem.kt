/*
 * Describes one settings row with an icon Int, a title and a description.
 */
package dtm.app.mobil.data.model

data class SettingsItem(
    val icon: Int,
    val title: String,
    val desc: String
)
