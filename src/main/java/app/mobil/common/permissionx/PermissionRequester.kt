/*
 * Binds an activity so that request can wrap the given permissions, in call order, in a new
 * PermissionBuilder.
 */
package app.mobil.common.permissionx

import androidx.fragment.app.FragmentActivity

class PermissionRequester(private val activity: FragmentActivity) {

    /**
     * 接收单个或多个权限
     */
    fun request(vararg permissions: String): PermissionBuilder {
        return PermissionBuilder(activity, permissions.toList())

    }
}
