/*
 * Version-check reply; defaults give an unsuccessful, empty result with no version.
 */
package dtm.app.mobil.data.remote.response

import dtm.app.mobil.data.model.AppVersion

data class CheckVersionResponse(
    var success: Boolean = false,
    var keterangan: String = "",
    var data: AppVersion? = null
)
