/*
 * Gives subclasses shared drawing state: a path that stays null until a subclass sets it, a
 * reusable RectF, a red fill paint, and a white stroke paint whose width comes from strokeSize. It
 * overrides no drawing method, so it draws nothing itself.
 */
package dtm.app.mobil.common.view

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/** Base of the app's drawn shapes: a filled path with a border. */
open class ShapeView : View {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    protected val strokeSize = 2
    protected var shapePath: Path? = null
    protected val shapeCurveRect = RectF()
    protected val shapePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.parseColor("#C62828")
    }
    protected val shapeBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = strokeSize.toFloat()
        color = Color.WHITE
    }
}
