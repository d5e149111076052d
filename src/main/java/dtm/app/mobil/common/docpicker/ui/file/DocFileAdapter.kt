/*
 * Displays DocModel entries as rows, each with a colored extension badge, the file name and a size
 * in kilobytes, and reports row taps. setDocs supplies the list and redraws every row. setConfig
 * picks the label set that turns an extension into badge text and color. setListener receives the
 * tapped model. The context is captured when a row view is created and reused each time a row is
 * bound.
 */
package dtm.app.mobil.common.docpicker.ui.file

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import dtm.app.mobil.R
import dtm.app.mobil.common.docpicker.DocPickerConfig
import java.io.File

class DocFileAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var docs: List<DocModel> = arrayListOf()
    private var listener: OnDocClickListener? = null
    /**
     * Set in onCreateViewHolder; binding reads it, and RecyclerView creates a holder before
     * binding it.
     */
    private lateinit var context: Context
    /**
     * Used until setConfig replaces it; setConfig does not redraw rows, so call it before setDocs
     * for the rows to use it.
     */
    private var config: DocPickerConfig = DocPickerConfig()

    inner class FileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        context = parent.context
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.tb_doc_picker_item_doc, parent, false)
        return FileViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val fileHolder = holder as FileViewHolder
        val model = docs[position]

        val mimesion = model.mimeType
        val path = model.filePath
        // Falls back to the file name's extension when the MIME type is unknown
        val extx = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimesion)
            ?: if (path.lastIndexOf(".") in 1..<path.length - 1) {
                path.substring(path.lastIndexOf(".") + 1)
            } else {
                null
            }
        var drawable =
            ContextCompat.getDrawable(context, R.drawable.tb_doc_picker_dr_rect_round_red_doc_background)
        // A null extension is passed as an empty string.
        val docLabel = config.mDocLabelSet.getLabelForExt(extx ?: "")
        // Colors the badge background with the label's color resource.
        drawable?.colorFilter =
            PorterDuffColorFilter(
                ContextCompat.getColor(
                    context,
                    docLabel.colorRes
                ), PorterDuff.Mode.SRC
            )
        fileHolder.itemView.findViewById<TextView>(R.id.item_doc_file_ext).text =
            docLabel.text
        fileHolder.itemView.findViewById<TextView>(R.id.item_doc_file_ext).background = drawable

        // Divides by 1000, not 1024, for the displayed kilobytes.
        val size = (model.size / 1000).toString()
        fileHolder.itemView.findViewById<TextView>(R.id.item_doc_doc_name).text =
            File(model.filePath).name
        fileHolder.itemView.findViewById<TextView>(R.id.item_doc_doc_size).text =
            "$size KB"

        // The listener is read when the row is tapped, so setListener still takes effect after
        // rows are bound.
        fileHolder.itemView.setOnClickListener {
            if (listener != null) {
                listener?.onDocClick(model)
            }
        }
    }

    override fun getItemCount(): Int {
        return docs.size
    }

    interface OnDocClickListener {
        fun onDocClick(docModel: DocModel)
    }

    fun setListener(listener: OnDocClickListener) {
        this.listener = listener
    }
    fun setDocs(pData: List<DocModel>) {
        this.docs = pData
        notifyDataSetChanged()
    }

    fun setConfig(config: DocPickerConfig) {
        this.config = config
    }

}
