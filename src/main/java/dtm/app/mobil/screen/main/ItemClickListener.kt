/*
 * Calls the owning sheet's closeSheet when a settings row is tapped, then toasts that row's title.
 */
package dtm.app.mobil.screen.main

import android.view.View
import android.widget.Toast
import dtm.app.mobil.data.model.SettingsItem

internal class ItemClickListener(private val sheet : MainBottomSheet, private val item : SettingsItem) :  View.OnClickListener {
  override fun onClick(v: View?) {
    sheet.closeSheet()
    Toast.makeText(sheet.safeContext, "Clicked id : ${item.title}", Toast.LENGTH_SHORT).show()

  }

}
