/*
 * Queries the media store once for files and keeps those whose extension is in the list for the
 * requested type, grouped by parent folder. One RecyclerView switches between two adapters.
 * Tapping a folder swaps in the file adapter with that folder's files, and Back swaps the folder
 * adapter back. Tapping a file returns its path as the "path" extra with RESULT_OK and closes the
 * screen.
 */
package dtm.app.mobil.common.docpicker

import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dtm.app.mobil.R
import dtm.app.mobil.common.docpicker.ui.file.DocFileAdapter
import dtm.app.mobil.common.docpicker.ui.file.DocModel
import dtm.app.mobil.common.docpicker.ui.folder.DocFolder
import dtm.app.mobil.common.docpicker.ui.folder.FolderAdapter
import java.io.File

/** Lists the folders holding documents of the asked type (extra "docType", default text) and hands the chosen path back. */
class DocPickerActivity : AppCompatActivity() {
    private val folderAdapter = FolderAdapter()
    private val docAdapter = DocFileAdapter()
    /**
     * Holds every matching file, loaded in onCreate and filtered again on each folder tap.
     */
    private var docs = listOf<DocModel>()
    /**
     * Lazy, so the view is looked up only after setContentView.
     */
    private val rv by lazy { findViewById<RecyclerView>(R.id.rvDocs)!! }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_doc_picker)
        rv.layoutManager = LinearLayoutManager(this)
        docs = loadDocs(DocTypeExtensions.extensionsFor(intent.getStringExtra("docType") ?: "text"))
        // Files are grouped by parent path. A file with no parent is grouped under the empty
        // string.
        folderAdapter.setFolders(docs.groupBy { File(it.filePath).parent ?: "" }
            .map { (path, list) -> DocFolder(path, File(path).name, path, list.size) })
        folderAdapter.setListener(object : FolderAdapter.OnFolderClickListener {
            override fun onFolderClick(folder: DocFolder) {
                // Matched against folder.path, the same parent string that was used for grouping.
                docAdapter.setDocs(docs.filter { File(it.filePath).parent == folder.path })
                rv.adapter = docAdapter
            }
        })
        docAdapter.setConfig(DocPickerConfig())
        docAdapter.setListener(object : DocFileAdapter.OnDocClickListener {
            override fun onDocClick(docModel: DocModel) {
                setResult(RESULT_OK, Intent().putExtra("path", docModel.filePath))
                finish()
            }
        })
        rv.adapter = folderAdapter
    }

    private fun loadDocs(extensions: List<String>): List<DocModel> {
        val cursor = contentResolver.query(DocTypeExtensions.ExternalFilesUri.externalFilesUri,
            DocTypeExtensions.FileProjections.fileProjection, null, null, null) ?: return emptyList()
        // use closes the cursor only after toList has read every row, so the list must be built
        // inside it.
        return cursor.use { c ->
            generateSequence { if (c.moveToNext()) c else null }.mapNotNull {
                // Rows with no file path are skipped.
                val path = it.getString(it.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA)) ?: return@mapNotNull null
                // Compares the text after the last dot in lower case. "Report.PDF" gives "pdf",
                // and a name without a dot gives "".
                if (path.substringAfterLast('.', "").lowercase() !in extensions) null
                else DocModel(path, it.getString(it.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE)),
                    it.getLong(it.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE)))
            }.toList()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Checks which adapter is current. From a folder's files, Back returns to the folder list;
        // from the folder list, it leaves the screen.
        if (rv.adapter === docAdapter) rv.adapter = folderAdapter else super.onBackPressed()
    }
}
