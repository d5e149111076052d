/*
 * One file found by the picker: its path, its MIME type when the store gives one, and its size.
 */
package dtm.app.mobil.common.docpicker.ui.file

data class DocModel(val filePath: String, val mimeType: String?, val size: Long)
