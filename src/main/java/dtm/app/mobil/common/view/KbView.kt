/*
 * Custom keyboard view that paints every key itself over the base drawing and turns key taps into
 * key events. init loads the click sound, the shape paint and the vibrator and audio services.
 * setKeyboard stores the keyboard that onDraw walks, and for each key onDraw picks a background
 * drawable, an optional rounded shape and a label color by its first code. setListener installs
 * KeyHandler, which vibrates and clicks according to preferences, then sends code 59 to the
 * listener and other codes to the activity given by setActivity.
 */
package dtm.app.mobil.common.view

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.inputmethodservice.Keyboard
import android.inputmethodservice.KeyboardView
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View

import com.crashlytics.android.Crashlytics

import androidx.core.content.ContextCompat

import dtm.app.mobil.R
import dtm.app.mobil.preferences

import timber.log.Timber

class KbView : KeyboardView {
    private var keyboard: Keyboard? = null
    private var paint: Paint? = null
    /**
     * Codes drawn in the numeric style (btn_123, wider inset); filled by setKeyboard and checked
     * in onDraw.
     */
    private val digitKeyCodes = mutableListOf<Int>()
    private var mScreenHeight: Int = 0
    private var mDensity: Float = 0f
    private var activity: Activity? = null
    private var clickSoundId: Int = 0
    /**
     * Pool of at most two streams, owned by this view; onKey plays clickSoundId from it until
     * onDetachedFromWindow releases it.
     */
    private val sSoundPool = SoundPool(2, AudioManager.STREAM_MUSIC, 100)

    lateinit var audioManager: AudioManager
    lateinit var vibrator: Vibrator

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    private fun init() {
        mScreenHeight = context.resources.displayMetrics.heightPixels
        mDensity = context.resources.displayMetrics.density

        // The returned id is the handle KeyHandler.onKey passes to play.
        clickSoundId = sSoundPool.load(context, R.raw.tuk, 1)

        paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint?.style = Paint.Style.FILL
        // Semi-transparent black fill for the rounded rectangle drawKeyShape paints behind numeric
        // and default keys.
        paint?.color = Color.parseColor("#88000000")
        vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    fun setListener(l: KeyboardListener) {
        // Wrapping the listener routes every key callback of the base view through KeyHandler's
        // vibration and sound.
        super.setOnKeyboardActionListener(KeyHandler(l))
    }

    override fun setKeyboard(keyboard: Keyboard) {
        this.keyboard = keyboard

        // Each call appends 7..16 again, so repeated calls leave duplicates; onDraw only tests
        // membership, so drawing is unchanged.
        for (i in 7..16) {
            digitKeyCodes.add(i)
        }

        super.setKeyboard(keyboard)
    }

    fun setActivity(activity: Activity) {
        this.activity = activity
    }

    // The click sounds are freed with the view; a screen made again makes a new KbView.
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        sSoundPool.release()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // With no keyboard set, only the base drawing appears.
        val keys = keyboard?.keys ?: emptyList()
        for (key in keys) {
            when {
                // Codes 67, 59, 69, 62 and 100 get the yellow background and a white label with no
                // rounded shape; the five branches are identical.
                key.codes[0] == 67 -> {
                    drawKeyBackground(R.drawable.btn_yellow, canvas, key)
                    drawKeyLabel(canvas, key, Color.WHITE)
                }
                key.codes[0] == 59 -> {
                    drawKeyBackground(R.drawable.btn_yellow, canvas, key)
                    drawKeyLabel(canvas, key, Color.WHITE)
                }
                key.codes[0] == 69 -> {
                    drawKeyBackground(R.drawable.btn_yellow, canvas, key)
                    drawKeyLabel(canvas, key, Color.WHITE)
                }
                key.codes[0] == 62 -> {
                    drawKeyBackground(R.drawable.btn_yellow, canvas, key)
                    drawKeyLabel(canvas, key, Color.WHITE)
                }
                key.codes[0] == 100 -> {
                    drawKeyBackground(R.drawable.btn_yellow, canvas, key)
                    drawKeyLabel(canvas, key, Color.WHITE)
                }
                // Numeric keys are inset 2.5 * density on each side, e.g. 7.5 px at density 3.
                digitKeyCodes.indexOf(key.codes[0]) >= 0 -> {
                    // drawKeyShape may concat a matrix for a pressed key; save and restore keep
                    // that transform from spilling onto the next key.
                    canvas.save()

                    val bounds = RectF(key.x.toFloat(),
                            key.y.toFloat(),
                            (key.x + key.width).toFloat(),
                            (key.y + key.height).toFloat())

                    drawKeyShape(canvas, key, bounds, 2.5f * mDensity)

                    drawKeyBackground(R.drawable.btn_123, canvas, key)
                    drawKeyLabel(canvas, key, Color.WHITE)

                    canvas.restore()
                }
                else -> {
                    canvas.save()

                    val bounds = RectF(key.x.toFloat(),
                            key.y.toFloat(),
                            (key.x + key.width).toFloat(),
                            (key.y + key.height).toFloat())

                    // Here the inset is a fixed 2 px, not scaled by density.
                    drawKeyShape(canvas, key, bounds, 2f)

                    drawKeyBackground(R.drawable.btn_abc, canvas, key)
                    drawKeyLabel(canvas, key, Color.BLACK)

                    canvas.restore()
                }
            }
        }
    }

    /**
     * A fresh drawable is fetched per key per draw; it takes the key's pressed state unless the
     * code is 0, and codes 670 and 671 draw a transparent drawable instead.
     */
    private fun drawKeyBackground(drawableResId: Int, canvas: Canvas, key: Keyboard.Key) {
        var d = ContextCompat.getDrawable(context, drawableResId)

        val drawableState = key.currentDrawableState
        if (key.codes[0] != 0 && d != null) {
            d.state = drawableState
        }

        d?.setBounds(key.x, key.y, (key.x + key.width), key.y + key.height)

        if (key.codes[0] == 670 || key.codes[0] == 671) {
            d = ColorDrawable(Color.TRANSPARENT)
        }

        d?.draw(canvas)
    }

    /**
     * Shrinks the passed bounds in place: top down by 2 * density, left and right by the padding.
     * For a pressed key it maps the key rectangle onto a trapezoid whose top corners move in and
     * down by 15% of the key height, e.g. 15 px for a 100 px key, while the bottom corners stay;
     * the concat tilts everything drawn after it until the caller restores.
     */
    private fun drawKeyShape(canvas: Canvas, key: Keyboard.Key, bounds: RectF, leftRightPadding: Float) {
        bounds.top += (2f * mDensity)
        bounds.left += leftRightPadding
        bounds.right -= leftRightPadding

        val trapezoidDiff = (key.height * 0.15f)

        if (key.pressed) {
            val srcPolyPoints = floatArrayOf(
                    key.x.toFloat(), key.y.toFloat(),
                    (key.x + key.width).toFloat(), key.y.toFloat(),
                    (key.x + key.width).toFloat(), (key.y + key.height).toFloat(),
                    key.x.toFloat(), (key.y + key.height).toFloat())
            val dstPolyPoints = floatArrayOf(
                    key.x + trapezoidDiff, key.y + trapezoidDiff,
                    key.x + key.width - trapezoidDiff, key.y + trapezoidDiff,
                    (key.x + key.width).toFloat(), (key.y + key.height).toFloat(),
                    key.x.toFloat(), (key.y + key.height).toFloat())

            try {
                matrix.reset()
                // setPolyToPoly returns false when no mapping can be found, and then the canvas
                // keeps its current transform.
                val result = matrix.setPolyToPoly(srcPolyPoints, 0, dstPolyPoints, 0, 4)
                if (result) {
                    canvas.concat(matrix)
                }
            } catch (e: IllegalStateException) {
                // A failure is logged and drawing continues without the tilt.
                Crashlytics.logException(e)
            }
        }

        val backgroundCodes = key.codes[0]

        // Codes 670 and 671 get no shape, matching their transparent background.
        if (backgroundCodes != 670 && backgroundCodes != 671) {
            if (paint != null) {
                canvas.drawRoundRect(bounds, 3f * mDensity, 3f * mDensity, paint!!)
            }
        }
    }

    private fun drawKeyLabel(canvas: Canvas, key: Keyboard.Key, textColor: Int) {
        val bounds = Rect()

        val textPaint = Paint()
        textPaint.textAlign = Paint.Align.CENTER
        // Text size in pixels from the kbFontSize preference, 50 if unset; the paint is rebuilt
        // for every label on every draw.
        textPaint.textSize = preferences.getFloat("kbFontSize", 50f)

        // These four codes take their glyphs from the icomoon.ttf asset; code 69 shares the yellow
        // style but uses bold default text.
        if (key.codes[0] == 67 || key.codes[0] == 62 || key.codes[0] == 59 || key.codes[0] == 100) {
            textPaint.typeface = Typeface.createFromAsset(context.assets, "icomoon.ttf")
        } else {
            textPaint.typeface = Typeface.DEFAULT_BOLD
        }

        textPaint.isAntiAlias = true

        val label = key.label

        if (label != null) {
            textPaint.color = textColor
            textPaint.getTextBounds(label.toString(), 0, label.toString().length, bounds)
            // The baseline sits half the text height below the key center, so glyphs straddle the
            // middle: key y 0, height 120 and text height 40 give a baseline at 80.
            canvas.drawText(label.toString(), (key.x + key.width / 2).toFloat(), (key.y + key.height / 2 + bounds.height() / 2).toFloat(), textPaint)
        }
    }

    /**
     * Only onKey and swipeDown act; the listener may be null, in which case the close key does
     * nothing.
     */
    inner class KeyHandler(private val listener: KeyboardListener?) : OnKeyboardActionListener {
        override fun onPress(primaryCode: Int) {
        }

        override fun onRelease(primaryCode: Int) {
        }

        /**
         * Codes 670 and 671 give no vibration, sound or event. Any other code gets vibration and a
         * click, then code 59 calls onCloseKey and the rest go to the activity as a single
         * ACTION_DOWN event carrying the code as its key code, with no matching up event.
         */
        override fun onKey(primaryCode: Int, keyCodes: IntArray) {
            val eventTime = System.currentTimeMillis()
            val event = KeyEvent(eventTime, eventTime,
                    KeyEvent.ACTION_DOWN, primaryCode,
                    0, 0, 0, 0,
                    KeyEvent.FLAG_SOFT_KEYBOARD or KeyEvent.FLAG_KEEP_TOUCH_MODE)

            when (primaryCode) {
                670 -> {

                }
                671 -> {

                }
                else -> {
                    // Vibration length in milliseconds, 1 if unset; zero or less skips vibrating.
                    val vibrationVal = preferences.getInt("kbVibratePref", 1).toLong()

                    // Vibrate
                    if (vibrationVal > 0) {
                        // The stack is walked only when a Timber tree is planted, so logging costs
                        // nothing otherwise.
                        if (Timber.treeCount() > 0) {
                            // Tag the log line with the first Kotlin frame of the current stack
                            val stack = Thread.currentThread().stackTrace.first { it.fileName.endsWith(".kt") }
                            Timber.tag("DevLog :" + stack.fileName.removeSuffix(".kt") + "::" + stack.methodName + ":" + stack.lineNumber)
                                    .i(null as Throwable?, "EnableVibrate true")
                        }

                        // API 26 and above needs a VibrationEffect; older releases take the
                        // duration directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            vibrator.vibrate(VibrationEffect.createOneShot(vibrationVal, VibrationEffect.DEFAULT_AMPLITUDE))
                        else
                            vibrator.vibrate(vibrationVal)
                    } else if (Timber.treeCount() > 0) {
                        val stack = Thread.currentThread().stackTrace.first { it.fileName.endsWith(".kt") }
                        Timber.tag("DevLog :" + stack.fileName.removeSuffix(".kt") + "::" + stack.methodName + ":" + stack.lineNumber)
                                .i(null as Throwable?, "EnableVibrate false")
                    }

                    // The preference is scaled to the 0..1 volume play expects, e.g. 50 gives 0.5
                    // on both channels; unset means 0, a silent click.
                    val vol = preferences.getInt("keyvol", 0) / 100f

                    // Play a sound
                    sSoundPool.play(clickSoundId, vol, vol, 0, 0, 1f)

                    when (primaryCode) {
                        59 -> {
                            listener?.onCloseKey()
                        }
                        else -> {
                            // Without an activity set by setActivity the event is dropped.
                            activity?.dispatchKeyEvent(event)
                        }
                    }
                }
            }
        }

        override fun onText(text: CharSequence) {

        }

        override fun swipeLeft() {
        }

        override fun swipeRight() {
        }

        override fun swipeDown() {
            // Hides the keyboard; nothing in this view shows it again.
            this@KbView.visibility = View.GONE
        }

        override fun swipeUp() {
        }
    }
}
