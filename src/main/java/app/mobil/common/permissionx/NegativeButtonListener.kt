/*
 * Handles the negative button of a permission dialog from PermissionBuilder: any click ends the
 * request and reports the current results through PermissionBuilder.callFinish.
 */
package app.mobil.common.permissionx

import android.app.AlertDialog
import android.content.DialogInterface

internal class NegativeButtonListener(
    private val builder: AlertDialog.Builder,
    private val permissionBuilder: PermissionBuilder,
    private val message: String,
    private val positiveText: String,
    private val isCancel: Boolean,
    private val permissions: List<String>,
    private val negativeText: String
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        PermissionBuilder.callFinish(permissionBuilder)
    }
}
