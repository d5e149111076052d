/*
 * Serializable holder for a label's text and extension type with its main and light color resource
 * ids.
 */
package dtm.app.mobil.common.docpicker.labels

import java.io.Serializable

data class DocLabel(var colorRes: Int, var colorLightRes: Int, var text: String, var extType: String): Serializable
