/*
 * Wraps a ProgressDialog behind a small chaining API. The style is fixed when the object is made.
 * create, setCancelable and setMessage return the same object, so calls can be chained before
 * show.
 */
package dtm.app.mobil.common.view

import android.app.Activity
import android.app.ProgressDialog

/** A progress dialog: type 1 shows a bar, any other type a spinner. */
@Suppress("DEPRECATION")
class LoadingDialog(activity: Activity?, type: Int) {
    private val dialog = ProgressDialog(activity).apply {
        setProgressStyle(if (type == 1) ProgressDialog.STYLE_HORIZONTAL else ProgressDialog.STYLE_SPINNER)
        setMessage("Loading...")
    }

    val isShowing get() = dialog.isShowing

    fun create(): LoadingDialog = this

    fun setCancelable(cancelable: Boolean): LoadingDialog = apply { dialog.setCancelable(cancelable) }

    fun setMessage(message: String): LoadingDialog = apply { dialog.setMessage(message) }

    fun show() = dialog.show()

    fun hide() = dialog.hide()

    fun dismiss() = dialog.dismiss()
}
