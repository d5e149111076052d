// Stand-in for Fabric Crashlytics (the library is not served): log and logException write to
// android.util.Log instead of a crash report.
package com.crashlytics.android

import android.util.Log

object Crashlytics {
    private const val TAG = "Crashlytics"

    @JvmStatic fun log(msg: String?) { Log.d(TAG, msg.toString()) }

    /** [priority] outside VERBOSE..ASSERT (callers pass codes like 655) is logged as ERROR. */
    @JvmStatic fun log(priority: Int, tag: String?, msg: String?) {
        Log.println(if (priority in Log.VERBOSE..Log.ASSERT) priority else Log.ERROR, tag ?: TAG, msg.toString())
    }

    @JvmStatic fun logException(t: Throwable?) { Log.e(TAG, "non-fatal exception", t) }
}
