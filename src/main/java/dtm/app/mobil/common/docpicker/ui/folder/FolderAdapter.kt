/*
 * Shows folders as rows with their name and a count of the items they hold, and passes the tapped
 * DocFolder to a listener. setFolders replaces the list and redraws all rows.
 */
package dtm.app.mobil.common.docpicker.ui.folder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dtm.app.mobil.R

/***
 *  With this adapter, we are going to show folders by name
 *  together with the number of items they contain.
 */

internal class FolderAdapter(
):
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    inner class FolderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    private var listener: OnFolderClickListener? = null
    /**
     * Empty until setFolders is called, so the list shows no rows.
     */
    private var folders: List<DocFolder>  = arrayListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.tb_doc_picker_item_folder, parent, false)
        return FolderViewHolder(itemView)
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val folderHolder = holder as FolderViewHolder
        val folder = folders[position]
        folderHolder.itemView.findViewById<TextView>(R.id.item_folder_folder_name).text = folder.name
        // Shows the count with a fixed " items" suffix, so a count of 1 appears as "1 items".
        folderHolder.itemView.findViewById<TextView>(R.id.item_folder_total_items).text = folder.contentCount.toString() + " items"

        // The listener is read when the row is tapped, so a listener set after binding still
        // receives taps.
        folderHolder.itemView.setOnClickListener {
            if (listener != null) {
                listener?.onFolderClick(folder)
            }
        }
    }

    override fun getItemCount(): Int {
        return folders.size
    }

    interface OnFolderClickListener {
        fun onFolderClick(folder: DocFolder)
    }

    fun setListener(listenerAudio: OnFolderClickListener) {
        listener = listenerAudio
    }

    fun setFolders(pData: List<DocFolder>) {
        // Keeps the passed list itself, not a copy, and redraws every row rather than only the
        // changed ones.
        this.folders = pData
        notifyDataSetChanged()
    }


}
