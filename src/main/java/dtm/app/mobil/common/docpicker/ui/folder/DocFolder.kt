/*
 * Holds a folder's id, name and path, with a changeable content count.
 */
package dtm.app.mobil.common.docpicker.ui.folder

data class DocFolder(
    val id: String,
    val name: String,
    val path: String,
    var contentCount: Int = 0
)
