/*
 * Supplies the MediaStore pieces a document picker queries with (two column projections and the
 * external Files content URI) and maps a document type name to the file extensions it covers.
 * Callers pair one of the projections with externalFilesUri in a content resolver query, and can
 * use extensionsFor to filter the rows by extension.
 */
package dtm.app.mobil.common.docpicker

import android.net.Uri
import android.provider.MediaStore

object DocTypeExtensions {

    object FileProjections {

        /**
         * Mixes plain columns with a COUNT aggregate, so the count comes back in a column named
         * dataCount alongside the other columns.
         */
        @JvmStatic
        val folderProjection = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.PARENT,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            "COUNT(" + MediaStore.Files.FileColumns.DATA + ") AS dataCount"
        )

        @JvmStatic
        val fileProjection = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.TITLE,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.MIME_TYPE
        )
    }

    object ExternalFilesUri {
        @JvmStatic
        val externalFilesUri: Uri = MediaStore.Files.getContentUri("external")
    }

    /**
     * Any type other than the four listed, unknown strings included, falls back to the pdf list;
     * "excel" gives four extensions. Each call builds a new list.
     */
    @JvmStatic
    fun extensionsFor(docType: String): ArrayList<String> {
        when (docType) {
            "pdf" -> return arrayListOf("pdf")
            "word" -> return arrayListOf("doc", "docx")
            "excel" -> return arrayListOf("xls", "xlsx", "ods", "xlr")
            "text" -> return arrayListOf("txt", "csv")
        }
        return arrayListOf("pdf")
    }
}
