/*
 * Version number defaults to 1; keterangan lies outside the constructor, so equals and copy ignore
 * it.
 */
package dtm.app.mobil.data.model

data class AppVersion(val versi: Int = 1) {
    var keterangan: String = ""
}
