package dtm.app.mobil.common.view

import android.app.Dialog
import android.util.SparseArray
import android.view.View

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import dtm.app.mobil.R

/**
 * Uygulama içi genelleştirilmiş alt sayfa iletişim kutusu yapısı
 */
open class RoundedBottomSheetDialogFragment: BottomSheetDialogFragment() {
    /**
     * Created on first lookup.
     */
    private var viewCache: SparseArray<View>? = null

    final override fun int__6(): Dialog = BottomSheetDialog(short__2(), R.style.BottomSheetDialogTheme)

    /**
     * Clearing after super makes later lookups query extends__2 again.
     */
    override fun catch__2() {
        super.catch__2()
        clearViewCache()
    }

    final override fun else__2(): Int = R.style.BottomSheetDialogTheme

    open fun findCachedView(id: Int): View? {
        val cache = viewCache ?: SparseArray<View>().also { viewCache = it }

        var v: View? = cache[id]

        if (v == null) {
            // With no root, nothing is cached. A null result is re-queried on the next call.
            val root = extends__2() ?: return null
            v = root.findViewById(id)
            cache.put(id, v)
        }

        return v
    }

    open fun clearViewCache() {
        viewCache?.clear()
    }
}
