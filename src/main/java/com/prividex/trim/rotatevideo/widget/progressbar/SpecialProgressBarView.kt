/*
 * A bar with three states: not started, with the start drawable and no text; running, with a dark
 * fill for the progress and the listener's progress text; and success, with the success colour,
 * drawable and text. updateText works out the state and the text on every progress change, on
 * beginStarting and when a listener is set, then redraws. While running, a touch sets the progress
 * from its x.
 */
package com.prividex.trim.rotatevideo.widget.progressbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ProgressBar
import androidx.core.content.ContextCompat

/**
 * A rounded bar that shows the start drawable until beginStarting, then the progress with the
 * listener's text, and at max the success colour, drawable and text. The text shown is also the
 * view's content description.
 */
class SpecialProgressBarView(context: Context, attrs: AttributeSet?) :
    ProgressBar(context, attrs, android.R.attr.progressBarStyleHorizontal) {

    /**
     * One paint is shared by the background, the fill and the text; its colour is set before each
     * use.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var started = false
    private var success = false
    private var endSuccessBackgroundColor = Color.GREEN
    private var endSuccessDrawable: Drawable? = null
    private var startDrawable: Drawable? = null
    private var canEndSuccessClickable = true
    private var canDragChangeProgress = true
    private var canReBack = true
    private var listener: OntextChangeListener? = null

    /**
     * Each setter returns the view through apply, so calls can be chained.
     */
    fun setEndSuccessBackgroundColor(color: Int) = apply { endSuccessBackgroundColor = color }

    /**
     * A drawable that is passed in wins; resId is used only when drawable is null.
     */
    fun setEndSuccessDrawable(resId: Int, drawable: Drawable?) =
        apply { endSuccessDrawable = drawable ?: ContextCompat.getDrawable(context, resId) }

    fun setCanEndSuccessClickable(can: Boolean) = apply { canEndSuccessClickable = can }

    fun setCanDragChangeProgress(can: Boolean) = apply { canDragChangeProgress = can }

    /**
     * Whether a progress below max after success shows the running bar again.
     */
    fun setCanReBack(can: Boolean) = apply { canReBack = can }

    fun setStartDrawable(resId: Int, drawable: Drawable?) =
        apply { startDrawable = drawable ?: ContextCompat.getDrawable(context, resId) }

    /**
     * The text is refreshed right away, so a bar that has already started shows the new listener's
     * text.
     */
    fun setOntextChangeListener(listener: OntextChangeListener) {
        this.listener = listener
        updateText()
    }

    fun beginStarting() {
        started = true
        updateText()
    }

    /**
     * Every progress change also recomputes success and the text.
     */
    @Synchronized
    override fun setProgress(progress: Int) {
        super.setProgress(progress)
        updateText()
    }

    private fun updateText() {
        // With max 100 and the bar started, progress 100 means success. If progress later drops to
        // 40, success ends when canReBack is true and stays when it is false. Before beginStarting
        // the bar is never in success.
        success = started && (progress >= max || (success && !canReBack))
        // A null description before the start, or with no listener, makes onDraw draw an empty
        // text.
        contentDescription = when {
            !started -> null
            success -> listener?.onSuccessTextChange(this, max, progress)
            else -> listener?.onProgressTextChange(this, max, progress)
        }
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // While running, the touch x sets the progress: with width 500, max 100 and x 125,
        // progress becomes 25. Returning true keeps the gesture.
        if (started && !success && canDragChangeProgress) {
            progress = (event.x * max / width).toInt()
            return true
        }
        // super.onTouchEvent is reached only after success with clicks allowed; otherwise the
        // touch is refused.
        return success && canEndSuccessClickable && super.onTouchEvent(event)
    }

    override fun onDraw(canvas: Canvas) {
        // A radius of half the height gives fully round ends.
        val radius = height / 2f
        paint.color = if (success) endSuccessBackgroundColor else Color.LTGRAY
        canvas.drawRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), radius, radius, paint)
        val icon = if (success) endSuccessDrawable else if (!started) startDrawable else null
        icon?.apply {
            // The icon is 3/4 of the height and centred vertically: a height of 40 gives size 30,
            // top 5 and bottom 35, and a success left of 5.
            val size = height * 3 / 4
            // The start drawable stands in the middle, the success drawable at the left end.
            val left = if (success) height / 8 else (width - size) / 2
            setBounds(left, (height - size) / 2, left + size, (height + size) / 2)
            draw(canvas)
        }
        if (!started) return
        if (!success) {
            paint.color = Color.DKGRAY
            // The fill width is proportional to progress: width 500, max 100 and progress 25 give
            // 125 px.
            canvas.drawRoundRect(RectF(0f, 0f, width * progress.toFloat() / max, height.toFloat()), radius, radius, paint)
        }
        paint.color = Color.WHITE
        paint.textSize = height / 2.5f
        paint.textAlign = Paint.Align.CENTER
        // The baseline is shifted by -(ascent + descent) / 2 so the text sits centred in the bar.
        canvas.drawText(contentDescription?.toString() ?: "", width / 2f, height / 2f - (paint.ascent() + paint.descent()) / 2, paint)
    }

    interface OntextChangeListener {
        fun onProgressTextChange(progressBarView: SpecialProgressBarView, max: Int, progress: Int): String
        fun onErrorTextChange(progressBarView: SpecialProgressBarView, max: Int, progress: Int): String
        fun onSuccessTextChange(progressBarView: SpecialProgressBarView, max: Int, progress: Int): String
    }
}
