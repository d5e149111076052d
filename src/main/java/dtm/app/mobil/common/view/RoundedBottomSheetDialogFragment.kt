/*
 * Base bottom sheet fragment that pins its dialog and theme to BottomSheetDialogTheme and gives
 * subclasses id lookups cached across calls, dropped when the view is destroyed.
 */
package dtm.app.mobil.common.view

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.SparseArray
import android.view.View

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import dtm.app.mobil.R

/**
 * Uygulama içi genelleştirilmiş alt sayfa iletişim kutusu yapısı
 */
open class RoundedBottomSheetDialogFragment: BottomSheetDialogFragment() {
    private var viewCache: SparseArray<View>? = null

    final override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialogTheme)

    /**
     * Clearing after super makes later lookups query view again.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    final override fun getTheme(): Int = R.style.BottomSheetDialogTheme

    /**
     * The cache is made on first use; a miss searches the current view and stores the result. It
     * returns null without caching when no view exists, and a stored null is searched again next
     * time.
     */
    open fun findCachedView(id: Int): View? {
        val cache = viewCache ?: SparseArray<View>().also { viewCache = it }

        var v: View? = cache[id]

        if (v == null) {
            val root = view ?: return null
            v = root.findViewById(id)
            cache.put(id, v)
        }

        return v
    }

    /**
     * Throws IllegalStateException when the fragment is not attached.
     */
    val safeContext: Context get() = requireContext()

    /** Opens the sheet at its full height. */
    fun setupSheet() {
        (dialog as? BottomSheetDialog)?.behavior?.state = BottomSheetBehavior.STATE_EXPANDED
    }

    fun closeSheet() = dismiss()

    open fun clearViewCache() {
        viewCache?.clear()
    }
}
