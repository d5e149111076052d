/*
 * Builds a DocLabel for an extension. It finds the extension's category in DocLabels, takes that
 * category's colour, light colour and label, and keeps the extension itself as the last field.
 */
package dtm.app.mobil.common.docpicker

import dtm.app.mobil.common.docpicker.labels.DocLabel
import dtm.app.mobil.common.docpicker.labels.DocLabels

class DocPickerConfig {
    val mDocLabelSet = DocLabelSet()

    /** Gives each extension its label and colours from DocLabels. */
    class DocLabelSet {
        fun getLabelForExt(ext: String): DocLabel {
            val category = DocLabels.categoryOf(ext)
            return DocLabel(DocLabels.colorResFor(category), DocLabels.colorLightResFor(category),
                DocLabels.labelFor(category, ext), ext)
        }
    }
}
