package dtm.app.mobil.screen.mydata

import android.widget.Toast
import dtm.app.mobil.DialogLambda
import kotlin.jvm.internal.Lambda
import timber.log.Timber

/** Lambda error handler saat penghapusan data gagal di MyDataFragment. */
internal class DeleteErrorHandler(
    private val fragment: MyDataFragment,
    private val adapterPosition: Int
) : Lambda<Any?>(1), DialogLambda<Any?, Any?> {
    /**
     * Untyped entry point. A non-Throwable argument throws ClassCastException here.
     */
    override fun invoke(o: Any?): Any? {
        invoke(o as Throwable)
        return Unit
    }

    fun invoke(throwable: Throwable) {
        if (Timber.treeCount() > 0) {
            val stackElement = Thread.currentThread().stackTrace.first { it.fileName.endsWith(".kt") }
            Timber.tag("DevLog :" + stackElement.fileName.removeSuffix(".kt") + "::" + stackElement.methodName + ":" + stackElement.lineNumber)
                .i(null as Throwable?, "deleteData Failed " + throwable.message)
        }
        // Redraws the row at this position instead of removing it, because the delete failed.
        fragment.adapter.notifyItemChanged(adapterPosition)
        Toast.makeText(fragment.requireActivity(), "Gagal menghapus data", Toast.LENGTH_SHORT).show()
    }
}
