/*
 * Shows a bottom sheet that lists a fixed set of settings rows in a vertical RecyclerView with
 * dividers. onCreateView inflates the layout. onViewCreated then calls setupSheet, makes the close
 * and clear-data views call closeSheet, and attaches SettingsAdapter over the in-memory list. The
 * inner adapter gives each bound row an ItemClickListener that holds this sheet and that row's
 * item.
 */
package dtm.app.mobil.screen.main

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dtm.app.mobil.R
import dtm.app.mobil.common.view.RoundedBottomSheetDialogFragment
import dtm.app.mobil.data.model.SettingsItem
import org.jetbrains.anko.sdk27.coroutines.onClick

class MainBottomSheet : RoundedBottomSheetDialogFragment() {

  /**
   * Each row has an icon resource, a title and an empty third field, and all three rows use the
   * same icon.
   */
  private val settingsItems = arrayListOf<SettingsItem>(
    SettingsItem(
      R.drawable.ic_kb_font_size,
      "Atur Ukuran Keyboard",
      ""
    ),
    SettingsItem(
      R.drawable.ic_kb_font_size,
      "Atur Ukuran Font",
      ""
    ),
    SettingsItem(
      R.drawable.ic_kb_font_size,
      "Mode Layar Penuh",
      ""
    )
  )

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    return inflater.inflate(R.layout.main_bottomsheet, container, false)
  }

  override fun onViewCreated(
    view: View,
    savedInstanceState: Bundle?
  ) {
    super.onViewCreated(view, savedInstanceState)
    this.setupSheet()
    val close = view.findViewById<View>(R.id.close)
    val btnClearData = view.findViewById<View>(R.id.btnClearData)
    val rv = view.findViewById<RecyclerView>(R.id.rv)

    close.onClick {
      closeSheet()
    }

    btnClearData.onClick {
      closeSheet()
    }


    rv.layoutManager = LinearLayoutManager(this.requireContext())
    rv.addItemDecoration(
      DividerItemDecoration(
        this.requireContext(),
        DividerItemDecoration.VERTICAL
      )
    )
    // Nothing in this class adds to or removes from settingsItems after creation, so the list's
    // size never changes.
    rv.setHasFixedSize(true)
    val adapter =
      SettingsAdapter(this.requireContext(), this.settingsItems)
    rv.adapter = adapter


  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  /**
   * It is inner so it can use the fragment's layoutInflater and pass this@MainBottomSheet to each
   * row's listener.
   */
  inner class SettingsAdapter(
    private val ctx: Context, private val mutableList: ArrayList<SettingsItem>
  ) : RecyclerView.Adapter<SettingsAdapter.SettingsViewHolder>() {


    inner class SettingsViewHolder(itemView: View) :
      RecyclerView.ViewHolder(itemView) {

      val titleView: TextView =
        itemView.findViewById(R.id.text_title)
      val iconView: ImageView =
        itemView.findViewById(R.id.image_icon)

    }

    override fun onCreateViewHolder(
      parent: ViewGroup, viewType: Int
    ): SettingsViewHolder {
      // attachToRoot is false because RecyclerView attaches the row view itself.
      val view: View =
        layoutInflater.inflate(R.layout.main_bottomsheet_row, parent, false)
      return SettingsViewHolder(view)
    }

    override fun onBindViewHolder(
      holder: SettingsViewHolder, position: Int
    ) {
      // position runs from 0 to getItemCount() - 1, which is 0..2 for the three built-in items.
      val item = mutableList[position]

      holder.titleView.text = item.title
      holder.iconView.setImageDrawable(
        ContextCompat.getDrawable(ctx, item.icon)
      )

      // A new listener is set on every bind, so a recycled row view reports the item it is showing
      // now, not the one it showed before.
      holder.itemView.setOnClickListener(ItemClickListener(this@MainBottomSheet, item))
    }

    override fun getItemCount(): Int {
      return mutableList.size
    }
  }

}
