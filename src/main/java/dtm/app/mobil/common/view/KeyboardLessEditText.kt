package dtm.app.mobil.common.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/** An EditText that keeps the soft keyboard away: it is typed on the app's own KbView. */
class KeyboardLessEditText(context: Context, attrs: AttributeSet? = null) : AppCompatEditText(context, attrs) {
    init {
        showSoftInputOnFocus = false
    }
}

interface KeyboardListener {
    fun onCloseKey()
}
