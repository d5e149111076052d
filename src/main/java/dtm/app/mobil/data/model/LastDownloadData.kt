/*
 * Mutable pair where lastDownload defaults to 0 and hasDownloaded to false.
 */
package dtm.app.mobil.data.model

data class LastDownloadData(var lastDownload: Long = 0, var hasDownloaded: Boolean = false)
