/*
 * Builds and shows a non-cancelable yes/no alert: Ya dismisses it and starts EditDataActivity with
 * an empty UNIT_NOPOL and ADD_DATA true; Tidak just dismisses it.
 */
package dtm.app.mobil.screen.main

import android.content.DialogInterface
import androidx.fragment.app.FragmentActivity
import org.jetbrains.anko.internals.AnkoInternals
import dtm.app.mobil.screen.editdata.EditDataActivity
import org.jetbrains.anko.AlertBuilder

class ShowInfoAlertListener(private val fragment: MainOnlineFragment) : (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        // Back presses and outside taps cannot close it; a button must.
        builder.isCancelable = false
        builder.positiveButton("Ya", object : (DialogInterface) -> Unit {
            override fun invoke(it: DialogInterface) {
                it.dismiss()
                // Throws if the fragment is detached when Ya is tapped.
                val activity: FragmentActivity = fragment.requireActivity()
                AnkoInternals.internalStartActivity(
                    activity,
                    EditDataActivity::class.java,
                    arrayOf("UNIT_NOPOL" to "", "ADD_DATA" to true)
                )
            }
        })

        builder.negativeButton("Tidak", DismissDialogListener)
        builder.show()
    }
}
