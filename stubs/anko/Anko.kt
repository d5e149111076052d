// Stand-in for Anko's dialogs, activity starter and doAsync (the library is not served): AlertBuilder
// over android.app.AlertDialog.Builder, alert/progressDialog/startActivity on Context and Fragment,
// and doAsync with activityUiThreadWithContext on a background executor.
package org.jetbrains.anko

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import androidx.fragment.app.Fragment
import org.jetbrains.anko.internals.AnkoInternals
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.Future

interface AlertBuilder<out D : DialogInterface> {
    val ctx: Context
    var title: CharSequence
    var message: CharSequence
    var isCancelable: Boolean
    fun positiveButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit)
    fun negativeButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit)
    fun neutralPressed(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit)
    fun onCancelled(handler: (dialog: DialogInterface) -> Unit)
    fun build(): D
    fun show(): D
}

class AndroidAlertBuilder(override val ctx: Context) : AlertBuilder<AlertDialog> {
    private val builder = AlertDialog.Builder(ctx)
    /**
     * Reading title gives the last value set, or "" before any, whereas Anko's builder has no
     * usable getter for it, nor for message and isCancelable.
     */
    override var title: CharSequence = ""
        set(value) { field = value; builder.setTitle(value) }
    override var message: CharSequence = ""
        set(value) { field = value; builder.setMessage(value) }
    override var isCancelable: Boolean = true
        set(value) { field = value; builder.setCancelable(value) }
    override fun positiveButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonText) { d, _ -> onClicked(d) }
    }
    override fun negativeButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonText) { d, _ -> onClicked(d) }
    }
    override fun neutralPressed(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNeutralButton(buttonText) { d, _ -> onClicked(d) }
    }
    override fun onCancelled(handler: (dialog: DialogInterface) -> Unit) {
        builder.setOnCancelListener { handler(it) }
    }
    override fun build(): AlertDialog = builder.create()
    override fun show(): AlertDialog = builder.show()
}

fun Context.alert(init: AlertBuilder<DialogInterface>.() -> Unit): AlertBuilder<DialogInterface> =
    AndroidAlertBuilder(this).apply(init)

fun Context.alert(
    message: CharSequence, title: CharSequence? = null, init: (AlertBuilder<DialogInterface>.() -> Unit)? = null
): AlertBuilder<DialogInterface> = AndroidAlertBuilder(this).apply {
    if (title != null) this.title = title
    this.message = message
    init?.invoke(this)
}

fun Fragment.alert(init: AlertBuilder<DialogInterface>.() -> Unit) = requireContext().alert(init)

fun Fragment.alert(message: CharSequence, title: CharSequence? = null, init: (AlertBuilder<DialogInterface>.() -> Unit)? = null) =
    requireContext().alert(message, title, init)

/**
 * The dialog keeps ProgressDialog's default spinner style, while Anko's progressDialog makes it a
 * determinate horizontal bar before init runs.
 */
fun Context.progressDialog(
    message: CharSequence? = null, title: CharSequence? = null, init: (ProgressDialog.() -> Unit)? = null
): ProgressDialog = ProgressDialog(this).apply {
    if (message != null) setMessage(message)
    if (title != null) setTitle(title)
    init?.invoke(this)
    show()
}

fun Fragment.progressDialog(message: CharSequence? = null, title: CharSequence? = null, init: (ProgressDialog.() -> Unit)? = null) =
    requireContext().progressDialog(message, title, init)

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) =
    AnkoInternals.internalStartActivity(this, T::class.java, params)

inline fun <reified T : Activity> Fragment.startActivity(vararg params: Pair<String, Any?>) =
    AnkoInternals.internalStartActivity(requireActivity(), T::class.java, params)

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val asyncExecutor = Executors.newCachedThreadPool { r -> Thread(r, "anko-async").apply { isDaemon = true } }

/** Runs [task] on a background thread; a throwable goes to [exceptionHandler], or fails the Future without one. */
fun <T> T.doAsync(exceptionHandler: ((Throwable) -> Unit)? = null, task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return asyncExecutor.submit<Unit> {
        try {
            context.task()
        } catch (t: Throwable) {
            // Without a handler the throwable only fails the returned Future, while Anko's default
            // handler prints its stack trace.
            if (exceptionHandler == null) throw t
            exceptionHandler(t)
        }
    }
}

/** Runs [f] on the activity's UI thread; false when the activity is gone or finishing. */
fun <T : Activity> AnkoAsyncContext<T>.activityUiThreadWithContext(f: Context.() -> Unit): Boolean {
    val activity = weakRef.get() ?: return false
    if (activity.isFinishing) return false
    // f gets the activity only as its receiver, while Anko's version also passes the activity to
    // it as an argument.
    activity.runOnUiThread { activity.f() }
    return true
}
