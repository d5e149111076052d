/*
 * Drives one runtime-permission request for an activity. It splits the given permissions into
 * already granted and still needed ones, then reports success at once, hands the needed ones to an
 * explain-reason callback, or delegates the system request to an InvisibleFragment found by tag or
 * newly added. Callers chain the setters before requestPermissions, because that call reads the
 * callbacks and the settings flag and stores the final callback that later steps reuse. Dialogs
 * shown from the callbacks loop back through requestAgain or the app settings screen, while the
 * negative button and empty filtered lists report through finishRequest.
 */
package app.mobil.common.permissionx

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.fragment.app.FragmentActivity

class PermissionBuilder(
    private val activity: FragmentActivity,
    val allPermissions: List<String>
) {

    val grantedPermissions = HashSet<String>()
    /**
     * Anything placed here is reported as denied by finishRequest until a later request grants it.
     */
    val requestedPermissions = HashSet<String>()
    val deniedPermissions = HashSet<String>()

    /**
     * Filled by openAppSettings with the permissions sent to the system settings screen; this file
     * only ever adds to it.
     */
    val pendingForwardPermissions = ArrayList<String>()

    private var explainReasonCallback: (PermissionBuilder.(permissions: List<String>) -> Unit)? =
        null

    private var forwardToSettingsCallback: (PermissionBuilder.(permissions: List<String>) -> Unit)? =
        null

    /**
     * One-shot flag set by forwardToSettings; requestPermissions takes the explain-reason branch
     * only when this flag is set and an explain callback exists, and it clears the flag there.
     */
    private var settingsForwardEnabled = false

    private var finalCallback: (PermissionBuilder.(allGranted: Boolean, grantedList: List<String>, deniedList: List<String>) -> Unit)? =
        null

    fun setExplainReasonCallback(block: PermissionBuilder.(permissions: List<String>) -> Unit): PermissionBuilder {
        this.explainReasonCallback = block
        return this
    }

    fun setForwardToSettingsCallback(block: PermissionBuilder.(permissions: List<String>) -> Unit): PermissionBuilder {
        this.forwardToSettingsCallback = block
        return this
    }

    fun forwardToSettings(): PermissionBuilder {
        this.settingsForwardEnabled = true
        return this
    }

    /**
     * Must be called after the setters. Stores block as the final callback so that requestAgain
     * and finishRequest can reuse it, then sorts allPermissions by their current grant state.
     */
    fun requestPermissions(block: PermissionBuilder.(allGranted: Boolean, grantedList: List<String>, deniedList: List<String>) -> Unit) {
        this.finalCallback = block

        val requestList = ArrayList<String>()    // 存储申请的权限
        for (permission in allPermissions) {    // 遍历所有需要申请的权限
            if (PermissionChecker.isGranted(activity, permission)) {
                grantedPermissions.add(permission)  // 已经授权过的权限放进grantedPermissions
            } else {
                requestList.add(permission) // 没有授权过的权限放进requestList
            }
        }

        when {
            requestList.isEmpty() -> // 如果requestList为空，说明全部权限已经授权过
                block.invoke(this, true, allPermissions, emptyList())

            // Explain branch: nothing is asked of the system yet. The missing permissions go into
            // requestedPermissions and are passed to the callback. Clearing the flag first makes a
            // repeat call skip this branch.
            settingsForwardEnabled && explainReasonCallback != null -> {
                this.settingsForwardEnabled = false
                requestedPermissions.addAll(requestList)
                explainReasonCallback?.invoke(this, requestList)
            }

            else -> requestPermissionsInFragment(allPermissions, block)
        }
    }

    /**
     * Passes the whole list, granted ones included, and all three callbacks to the fragment's
     * requestPermissions.
     */
    private fun requestPermissionsInFragment(
        allPermissions: List<String>,
        block: PermissionBuilder.(allGranted: Boolean, grantedList: List<String>, deniedList: List<String>) -> Unit
    ) {
        val invisibleFragment = getInvisibleFragment()
        invisibleFragment.requestPermissions(
            this,
            explainReasonCallback,
            forwardToSettingsCallback,
            block,
            *allPermissions.toTypedArray()
        )
    }

    /**
     * Empty input ends the request with the current results. Otherwise the given permissions are
     * requested again together with those already granted. For example, granted {CAMERA} plus
     * [LOCATION] sends both, in the set's order. Nothing happens if requestPermissions never set a
     * final callback.
     */
    fun requestAgain(permissions: List<String>) {
        if (permissions.isEmpty()) {
            finishRequest()
        } else {
            finalCallback?.let { callback ->
                // 保留已授予的权限，再次请求未授予的权限
                val permissionsToRequest = HashSet(grantedPermissions).apply {
                    addAll(permissions) // 加入需要再次请求的权限
                }.toList()

                requestPermissionsInFragment(permissionsToRequest, callback)
            }
        }
    }

    /**
     * commitNow attaches a new fragment synchronously, so it can be used in the same call. An
     * existing fragment with the tag is reused and cast, so that tag must only belong to an
     * InvisibleFragment.
     */
    private fun getInvisibleFragment(): InvisibleFragment {
        val fragmentManager = activity.supportFragmentManager
        val existedFragment = fragmentManager.findFragmentByTag("InvisibleFragment")
        return if (existedFragment != null) {
            existedFragment as InvisibleFragment
        } else {
            val invisibleFragment = InvisibleFragment()
            fragmentManager.beginTransaction()
                .add(invisibleFragment, "InvisibleFragment")
                .commitNow()
            invisibleFragment
        }
    }

    fun showRationaleDialog(
        permissions: List<String>,
        message: String,
        positiveText: String,
        negativeText: String?
    ) {
        showDialog(true, permissions, message, positiveText, negativeText)
    }

    fun showForwardDialog(
        permissions: List<String>,
        message: String,
        positiveText: String,
        negativeText: String?
    ) {
        showDialog(false, permissions, message, positiveText, negativeText)
    }

    /**
     * When isCancel is true, this is a rationale dialog whose positive button requests again; when
     * false, a forward dialog whose positive button opens app settings. Permissions already
     * granted or not in allPermissions are dropped first, and if none remain the request finishes
     * without a dialog.
     */
    private fun showDialog(
        isCancel: Boolean,
        permissions: List<String>,
        message: String,
        positiveText: String,
        negativeText: String?
    ) {
        val filteredPermissions =
            permissions.filter { it !in grantedPermissions && it in allPermissions }

        if (filteredPermissions.isEmpty()) {
            finishRequest() // 如果权限被全部取消，则结束请求并返回结果
            return
        }

        AlertDialog.Builder(activity).apply {
            setMessage(message)
            // The dialog is not cancelable, so it closes only through a button; with a null
            // negativeText the positive button is the only way out.
            setCancelable(false)
            setPositiveButton(positiveText) { _, _ ->
                if (isCancel) requestAgain(filteredPermissions)
                else openAppSettings(this@PermissionBuilder, filteredPermissions)
            }
            negativeText?.let {
                setNegativeButton(
                    it,
                    NegativeButtonListener(this,
                        this@PermissionBuilder,
                        message,
                        positiveText,
                        isCancel,
                        filteredPermissions,
                        it)
                )
            }
        }.show()
    }

    /**
     * The denied list is requestedPermissions followed by deniedPermissions, kept as a list, so a
     * permission found in both sets appears twice. allGranted is true only when both sets are
     * empty. For example, granted {A}, requested {B} and denied {} give (false, [A], [B]).
     */
    private fun finishRequest() {
        val deniedPermissions = mutableListOf<String>()
        deniedPermissions.addAll(requestedPermissions)
        deniedPermissions.addAll(this.deniedPermissions)
        finalCallback?.invoke(this,
            deniedPermissions.isEmpty(),
            grantedPermissions.toList(),
            deniedPermissions)
    }

    companion object {
        /**
         * Lets NegativeButtonListener reach the private finishRequest.
         */
        @JvmStatic
        fun callFinish(builder: PermissionBuilder) {
            builder.finishRequest()
        }

        /**
         * Records the permissions as pending, then opens this app's system details screen through
         * the invisible fragment with request code 2.
         */
        @JvmStatic
        fun openAppSettings(builder: PermissionBuilder, permissions: List<String>) {
            builder.pendingForwardPermissions.addAll(permissions)
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.fromParts("package", builder.activity.packageName, null)
            }.also { builder.getInvisibleFragment().startActivityForResult(it, 2) }
        }
    }
}
