/*
 * Rebuilds a stadium-shaped outline whenever the view is resized, all inset by strokeSize. The
 * path runs along a straight top edge, around a half circle on the right, back along the bottom
 * edge and around a half circle on the left. onDraw then paints the stored path twice, with
 * shapePaint before shapeBorderPaint, so the border paint lies on top.
 */
package dtm.app.mobil.common.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.util.AttributeSet

class HalfCircleEdgeShapeView: ShapeView {
    companion object {
        private const val arcAngle = 180
    }

    constructor(context: Context): super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The local w and h shadow the parameters and are reduced by strokeSize. For example, a
        // 200x60 view with strokeSize 4 gives w 196 and h 56, so the top edge runs from (60, 4) to
        // (140, 4) and the right arc fills the box (140, 4)-(196, 56).
        val w = (w - strokeSize).toFloat()
        val h = (h - strokeSize).toFloat()
        shapePath = Path()
        shapePath.apply {
            if (this != null) {
                moveTo(h + strokeSize, strokeSize.toFloat())
                lineTo(w - h, strokeSize.toFloat())
                // half circle
                shapeCurveRect.set(w - h, strokeSize.toFloat(), w, h)
                // Android measures angles clockwise from the x-axis, so starting at 270 (the top)
                // and sweeping 180 runs down the right side to the bottom.
                arcTo(shapeCurveRect, 270f, arcAngle.toFloat())
                // back to left edge
                lineTo(h + 2 * strokeSize, h)

                // half circle
                shapeCurveRect.set(
                    strokeSize.toFloat(),
                    strokeSize.toFloat(),
                    h + 2 * strokeSize,
                    h
                )
                // Starting at 90 (the bottom) and sweeping 180 runs up the left side; close then
                // joins the end back to the starting point.
                arcTo(shapeCurveRect, 90f, arcAngle.toFloat())
                close()
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        shapePath.apply {
            if (this != null) {
                canvas.drawPath(this, shapePaint)
                canvas.drawPath(this, shapeBorderPaint)
            }
        }
    }
}
