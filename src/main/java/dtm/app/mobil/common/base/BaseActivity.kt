/*
 * Fixes the start-up order of an activity: layout from layoutId, then onViewCreated, then
 * observeViewModel. observe watches LiveData for this activity's lifecycle and skips null values.
 */
package dtm.app.mobil.common.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData

abstract class BaseActivity : AppCompatActivity() {
    abstract val layoutId: Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId)
        onViewCreated(savedInstanceState)
        observeViewModel()
    }

    abstract fun onViewCreated(savedInstanceState: Bundle?)

    open fun observeViewModel() {}

    fun <T> observe(liveData: LiveData<T>, action: (T) -> Unit) =
        liveData.observe(this) { if (it != null) action(it) }
}
