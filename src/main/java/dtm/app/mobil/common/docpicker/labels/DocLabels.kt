/*
 * Sorts file extensions into five numbered categories (1 pdf, 2 word, 3 slide, 4 excel, 5 text, or
 * -1 for none) and turns a category number into a short badge label and a main and light color
 * resource. The usual flow is categoryOf(ext) first, then passing that number to labelFor,
 * colorResFor and colorLightResFor, which share one guard and fall back to grey colors or a
 * clipped extension. Matching is case-sensitive, so "PDF" gives -1.
 */
package dtm.app.mobil.common.docpicker.labels

import android.text.TextUtils

import dtm.app.mobil.R

object DocLabels {

    object DocCategories {

        /**
         * The pdf, word, excel and text lists hold the same extensions as extensionsFor; the slide
         * list has no counterpart there.
         */
        private val pdfExtensions = arrayListOf("pdf")
        private val wordExtensions = arrayListOf("doc", "docx")
        private val slideExtensions = arrayListOf("ppt", "pptx", "key", "odp", "pps")
        private val excelExtensions = arrayListOf("xls", "xlsx", "ods", "xlr")
        private val textExtensions = arrayListOf("txt", "csv")

        @JvmStatic
        fun indexOfExt(ext: String): Int {
            // The lists share no extension, so the order of these checks never changes the result.
            if (pdfExtensions.contains(ext)) return 1
            if (wordExtensions.contains(ext)) return 2
            if (slideExtensions.contains(ext)) return 3
            if (excelExtensions.contains(ext)) return 4
            if (textExtensions.contains(ext)) return 5
            return -1
        }

        /**
         * Labels are fixed per category rather than taken from the extension, so "docx" and "xlsx"
         * show as "doc" and "xls".
         */
        @JvmStatic
        fun labelOf(i: Int): String {
            return when (i) {
                1 -> "pdf"
                2 -> "doc"
                3 -> "ppt"
                4 -> "xls"
                5 -> "txt"
                else -> ""
            }
        }

        @JvmStatic
        fun lightColorOf(i: Int): Int {
            return when (i) {
                1 -> R.color.tb_doc_light_pdf
                2 -> R.color.tb_doc_light_doc
                3 -> R.color.tb_doc_light_ppt
                4 -> R.color.tb_doc_light_xls
                5 -> R.color.tb_doc_light_txt
                else -> R.color.grey_600
            }
        }

        @JvmStatic
        fun colorOf(i: Int): Int {
            return when (i) {
                1 -> R.color.tb_doc_pdf
                2 -> R.color.tb_doc_doc
                3 -> R.color.tb_doc_ppt
                4 -> R.color.tb_doc_xls
                5 -> R.color.tb_doc_txt
                else -> R.color.grey_600
            }
        }
    }

    @JvmStatic
    fun categoryOf(ext: String): Int {
        val index = DocCategories.indexOfExt(ext)
        // Both branches yield index, so the result always equals indexOfExt(ext).
        return if (index != -1) index else -1
    }

    @JvmStatic
    fun labelFor(i: Int, pExt: String): String {
        var label = ""
        // The bitwise and binds tighter than the comparison, so only numbers whose low four bits
        // are not all zero pass; for category 2 with "docx" the label is "doc", while 16 fails.
        if (i != -1 && i and 0x0f > 0) {
            label = DocCategories.labelOf(i)
        }

        // Other extensions use at most three characters of their own, so "json" becomes "jso" and
        // "md" stays "md".
        if (TextUtils.isEmpty(label)) {
            label = pExt
            if (label.length > 3) {
                label = label.substring(0, 3)
            }
        }

        return label
    }

    @JvmStatic
    fun colorResFor(i: Int): Int {
        // Numbers from 1 to 5 get their category color; -1 and numbers like 16 get grey_600.
        if (i != -1 && i and 0x0f > 0) return DocCategories.colorOf(i)
        return R.color.grey_600
    }

    @JvmStatic
    fun colorLightResFor(i: Int): Int {
        if (i != -1 && i and 0x0f > 0) return DocCategories.lightColorOf(i)
        // The light fallback here is grey_50, used for -1 and for any number whose low four bits
        // are zero.
        return R.color.grey_50
    }
}
