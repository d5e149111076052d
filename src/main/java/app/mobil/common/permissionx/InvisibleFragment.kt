/*
 * Runs one round of a runtime-permission request for a PermissionBuilder and routes the outcome.
 * requestPermissions stores the builder and the three callbacks in fields, then asks the system
 * with request code 1. onRequestPermissionsResult reads those fields, updates the builder's
 * granted, denied and requested lists, and picks exactly one next step. onActivityResult handles
 * the return from settings (request code 2) by passing the builder's pending forwarded permissions
 * to requestAgain. Both callbacks return early while builder is unset, so requestPermissions must
 * run first.
 */
package app.mobil.common.permissionx

import android.content.Intent
import android.content.pm.PackageManager
import androidx.fragment.app.Fragment

/**
 * Headless fragment that asks the system for the permissions of one PermissionBuilder and sorts
 * the answers: granted, denied with a rationale to show, or denied for good (to settings).
 */
class InvisibleFragment : Fragment() {
    private lateinit var builder: PermissionBuilder
    /**
     * Null means the caller does not handle this case, and the result handler moves on to the next
     * branch.
     */
    private var explainReasonCallback: (PermissionBuilder.(permissions: List<String>) -> Unit)? = null
    private var forwardToSettingsCallback: (PermissionBuilder.(permissions: List<String>) -> Unit)? = null
    private lateinit var finalCallback: PermissionBuilder.(allGranted: Boolean, grantedList: List<String>, deniedList: List<String>) -> Unit

    fun requestPermissions(
        builder: PermissionBuilder,
        explainReasonCallback: (PermissionBuilder.(permissions: List<String>) -> Unit)?,
        forwardToSettingsCallback: (PermissionBuilder.(permissions: List<String>) -> Unit)?,
        finalCallback: PermissionBuilder.(allGranted: Boolean, grantedList: List<String>, deniedList: List<String>) -> Unit,
        vararg permissions: String
    ) {
        this.builder = builder
        this.explainReasonCallback = explainReasonCallback
        this.forwardToSettingsCallback = forwardToSettingsCallback
        this.finalCallback = finalCallback
        // The fields are stored before asking, because the system's answer arrives later in
        // onRequestPermissionsResult, which reads them.
        @Suppress("DEPRECATION")
        requestPermissions(permissions, 1)
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Ignores other request codes and any answer that reaches an instance whose fields were
        // never set.
        if (requestCode != 1 || !::builder.isInitialized) return
        val explainList = ArrayList<String>()
        val forwardList = ArrayList<String>()
        for ((i, permission) in permissions.withIndex()) {
            // getOrNull treats a permission with no matching result entry as denied, so a
            // grantResults shorter than permissions cannot throw.
            if (grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED) {
                builder.grantedPermissions.add(permission)
                // A granted permission is removed from both lists, so one granted on a later round
                // no longer counts as denied or outstanding.
                builder.deniedPermissions.remove(permission)
                builder.requestedPermissions.remove(permission)
            } else {
                builder.deniedPermissions.add(permission)
                // True means the user refused but may be asked again, so the permission goes to
                // the explain list. False sends it to the settings list.
                @Suppress("DEPRECATION")
                if (shouldShowRequestPermissionRationale(permission)) explainList.add(permission) else forwardList.add(permission)
            }
        }
        val explain = explainReasonCallback
        val forward = forwardToSettingsCallback
        // The order matters. Full success wins first, then the explain callback over the settings
        // one. callFinish runs only when neither applies, for example when one permission is
        // refused with a rationale but no explain callback is set and forwardList is empty.
        when {
            // Both lists must be empty. A permission still in requestedPermissions but missing
            // from this answer keeps the round from counting as all granted.
            builder.deniedPermissions.isEmpty() && builder.requestedPermissions.isEmpty() ->
                finalCallback(builder, true, builder.grantedPermissions.toList(), emptyList())
            explain != null && explainList.isNotEmpty() -> explain(builder, explainList)
            forward != null && forwardList.isNotEmpty() -> forward(builder, forwardList)
            else -> PermissionBuilder.callFinish(builder)
        }
    }

    /** Back from the app's settings (request code 2): the forwarded permissions are asked again. */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 2 && ::builder.isInitialized) {
            // The list is copied and then cleared, so requestAgain gets the permissions while the
            // pending list starts empty for the next round.
            val again = ArrayList(builder.pendingForwardPermissions)
            builder.pendingForwardPermissions.clear()
            builder.requestAgain(again)
        }
    }
}
