/*
 * An EditText that reformats its own text into dot-grouped thousands after every edit and exposes
 * the digits without dots. The watcher and the number-only input type exist only when the view is
 * built with attributes, as from a layout; the one-argument constructor adds neither.
 */
package dtm.app.mobil.common.view

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

class EditTextRupiah: AppCompatEditText {
    constructor(context: Context): super(context)
    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        super.setInputType(InputType.TYPE_CLASS_NUMBER)

        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

            override fun afterTextChanged(editable: Editable) {
                // The watcher is removed while setText runs, because setText would otherwise call
                // afterTextChanged again and recurse without end. The cursor is then moved to the
                // end of the new text.
                removeTextChangedListener(this)
                setText(formatRupiah(text.toString()))
                setSelection(text?.length ?: 0)
                addTextChangedListener(this)
            }
        })
    }

    companion object {
        fun formatRupiah(s: String): String {
            return groupThousands(s)
        }

        /**
         * Strips dots and the literal "Rp.", then parses the rest as an Int to drop leading zeros
         * ("007" becomes "7"). If parsing fails, as for empty text or a value above Int.MAX_VALUE,
         * the stripped text is kept as it is. Walking right to left, a dot goes before every third
         * character unless that character is the first, so "1234567" becomes "1.234.567".
         */
        private fun groupThousands(s: String): String {
            var sf = ""
            var s2 = s.replace("\\.".toRegex(), "").replace("Rp.", "")
            try {
                s2 = s2.toInt().toString()
            } catch (nfe: NumberFormatException) {
                nfe.printStackTrace()
            }
            var m = ""
            for (x in s2.indices.reversed()) {
                sf = s2[x].toString() + sf
                m = s2[x].toString() + m
                if (m.length % 3 == 0 && x != 0) sf = "." + sf
            }
            return sf
        }
    }

    /**
     * The current text with every dot removed; for example, "1.234.567" gives "1234567".
     */
    val number: String
        get() {
            val value = this.text.toString()
            return value.replace("\\.".toRegex(), "")
        }


}
