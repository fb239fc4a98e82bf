/*
 * Draws the whole crossword grid itself and hosts a single PuzzleBoxTextView that takes keyboard
 * input for the active box. Box rects are in parent coordinates, so taps add the view's left and
 * top and drawing subtracts them. Typed text reaches the listener as charChanged for the active
 * box. The listener answers by passing a new model to update, which copies the active letter back
 * into the edit text without calling the listener again. Back, tab and focus loss from the edit
 * text go to the same listener.
 */
package fi.selbenix.editions.reader.crosswords

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.text.InputFilter
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.inputmethod.InputMethodManager
import androidx.compose.ui.geometry.Offset
import fi.selbenix.common.utils.AndroidVersionUtils
import java.lang.ref.WeakReference

@SuppressLint("ClickableViewAccessibility,ViewConstructor")
class PuzzleView(context: Context, viewModel: PuzzleViewModel, interactive: Boolean = true) : ViewGroup(context) {
    private val editText: PuzzleBoxTextView
    private var viewModel: PuzzleViewModel = viewModel
    private var puzzleViewListener: WeakReference<PuzzleViewListener>? = null
    private val paint: Paint = Paint()
    private val textBoxBounds = Rect()
    private val typeFace =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Typeface.create(Typeface.DEFAULT, 500 /*weight*/, false /*italic*/)
        } else {
            Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        }
    private val textWatcher: PuzzleViewTextWatcher
    /**
     * True from the call to flash until the animation ends, including the first delay; meanwhile
     * onDraw paints every box in the flash colour.
     */
    var isFlashing = false

    init {
        setBackgroundColor(viewModel.backgroundColor)

        val editText = PuzzleBoxTextView(
            context,
            object : PuzzleBoxTextView.PuzzleBoxTextViewListener {
                override fun clearFocus() {
                    puzzleViewListener?.get()?.clearFocus()
                }

                override fun goBack() {
                    puzzleViewListener?.get()?.goBack()
                }

                override fun switchOrientation() {
                    puzzleViewListener?.get()?.switchOrientation()
                }
            }
        ).apply {
            background = null
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
            // Filters run in order on each edit, and LengthFilter keeps the text to at most two
            // characters.
            filters = arrayOf(
                // Makes the text view treat lowercase as uppercase.
                InputFilter.AllCaps(),
                InputFilter.LengthFilter(2),
                AlphaNumericInputFilter()
            )
            setTextColor(Color.BLACK)
            isFocusable = true

            setPadding(0, 0, 0, 0)
            // The input type comes from the first view model and is not changed by later updates.
            inputType = viewModel.inputType
        }
        // Text changes are dropped when no box is active, because there is no id to report.
        textWatcher = PuzzleViewTextWatcher(editText) { char ->
            this@PuzzleView.viewModel.activeBoxView?.id?.let { id ->
                puzzleViewListener?.get()?.charChanged(id, char)
            }
        }
        editText.addTextChangedListener(textWatcher)

        addView(editText)

        this.editText = editText

        if (interactive) {
            // Every touch is consumed, and only ACTION_UP counts as a tap, converted from
            // view-local to parent coordinates.
            setOnTouchListener {
                    _, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    val point = Offset(event.x + left, event.y + top)
                    handleTap(point)
                }
                true
            }
        }
    }

    fun containsPoint(point: Offset): Boolean {
        return viewModel.rect.contains(point.x.toInt(), point.y.toInt())
    }

    fun update(viewModel: PuzzleViewModel) {
        this.viewModel = viewModel
        // With no active box the edit text keeps its old text, but the view is still redrawn.
        viewModel.activeBoxView?.let {
            /*
            Update the edittext to the active box's char without triggering the
            text watcher.
             */
            editText.removeTextChangedListener(textWatcher)
            editText.setText(it.char)
            editText.addTextChangedListener(textWatcher)

            // Always set the selection at the end for simplicity.
            editText.setSelection(editText.text.toString().length)
        }
        invalidate()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // The edit text is laid out as one pixel at the origin; it only needs focus and keyboard
        // input, because the letters are drawn in onDraw.
        editText.layout(0, 0, 1, 1)
    }

    private fun showKeyboard() {
        editText.requestFocus()
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // SHOW_FORCED opens the keyboard even when the system would not show it on its own.
        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED)
    }

    fun handleTap(point: Offset) {
        // The keyboard opens for any tap inside the puzzle, even between boxes. The first box
        // whose rect holds the point gets boxTapped, and the search stops there.
        if (viewModel.rect.contains(point.x.toInt(), point.y.toInt())) {
            showKeyboard()
        }

        viewModel.boxViewModels.values.forEach {
            if (it.rect.contains(point.x.toInt(), point.y.toInt())) {
                puzzleViewListener?.get()?.boxTapped(it.id)
                return
            }
        }
    }

    fun setListener(listener: PuzzleViewListener) {
        puzzleViewListener = WeakReference(listener)
    }

    fun flash() {
        isFlashing = true
        // After a 300 ms delay, the view fades in from transparent over 300 ms and reverses once,
        // so the flash lasts about 600 ms. onAnimationEnd then clears isFlashing and redraws in
        // normal colours.
        AndroidVersionUtils.currentLooperHandler().postDelayed(
            {
                val alphaAnimation = AlphaAnimation(0.0f, 1.0f)
                alphaAnimation.duration = 300

                alphaAnimation.repeatMode = Animation.REVERSE
                alphaAnimation.repeatCount = 1
                alphaAnimation.setAnimationListener(
                    object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation?) {}

                        override fun onAnimationEnd(animation: Animation?) {
                            isFlashing = false
                            invalidate()
                        }

                        override fun onAnimationRepeat(animation: Animation?) {}
                    }
                )

                startAnimation(alphaAnimation)
            },
            300
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        viewModel.boxViewModels.values.forEach {
            if (isFlashing) {
                // Semi-transparent yellow
                paint.color = -2130706688
            } else {
                paint.color = it.backgroundColor
            }
            val rect = it.rect
            canvas.drawRect(
                (rect.left - this.left).toFloat(),
                (rect.top - this.top).toFloat(),
                (rect.right - this.left).toFloat(),
                (rect.bottom - this.top).toFloat(),
                paint
            )

            val width = rect.right - rect.left
            val height = rect.bottom - rect.top

            paint.color = Color.BLACK
            paint.textSize = height * 0.7f
            paint.typeface = typeFace
            val char = it.char

            paint.getTextBounds(char, 0 /*start*/, char.length, textBoxBounds)

            // Centres the glyph bounds. For a 100 by 100 box and bounds 40 wide and 50 high,
            // hMargin is 30 and vMargin is 25, so the text starts 30 in and its baseline sits 75
            // below the box top.
            val hMargin = (width - textBoxBounds.width()) / 2.0
            val vMargin = (height - textBoxBounds.height()) / 2.0

            canvas.drawText(
                char,
                (rect.left - this.left + hMargin).toFloat(),
                (rect.top - this.top + height - vMargin).toFloat(),
                paint
            )
        }
    }
}
