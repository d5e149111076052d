/*
 * Entry point for permission requests, plus a grant check that compares checkSelfPermission with
 * PERMISSION_GRANTED; PermissionBuilder uses this check to sort permissions.
 */
package app.mobil.common.permissionx

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

object PermissionChecker {

    @JvmStatic
    fun newRequest(activity: FragmentActivity) = PermissionRequester(activity)


    @JvmStatic
    fun isGranted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_GRANTED

}
