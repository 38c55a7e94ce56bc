/*
 * Draws a horizontal trim bar with two round thumbs and turns drags into start and end times for a
 * video. Thumb positions are stored as pixel offsets from padding_Left along a track that is the
 * width minus both paddings. They become times by scaling against the duration set through
 * setDurationVideo. Touch handling moves the thumbs, keeps a minimum gap between them, reports
 * times to SeekBarListener and redraws. setTimeStart and setTimeEnd do the same scaling in
 * reverse.
 */
package com.prividex.trim.rotatevideo.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import com.prividex.trim.rotatevideo.R

class SeekBarTrim : View {

    private lateinit var paint: Paint

    private lateinit var paintThumb: Paint

    private lateinit var paintSeclect: Paint

    private lateinit var paintStroke: Paint

    private var xPrevious: Float = 0f

    /**
     * Pixel offset of the start thumb's centre from padding_Left, so 0 puts it at the bar's left
     * end.
     */
    private var posThumbStart: Float = 0f

    private var posThumbEnd: Float = 0f

    private var isTouchPosThumbStart: Boolean = false

    private var isTouchPosThumbEnd: Boolean = false

    private var isTouchPosThumb: Boolean = false

    private var isFirst: Boolean = false

    /**
     * Minimum selection length, in the units of duration; each touch-down turns it into the pixel
     * gap spaceLimit.
     */
    private var timeLimit: Int = 5000

    private var spaceLimit: Int = 0

    private var duration: Int = 0

    private var radius: Float = 0f

    private var circle: Int = 0

    private var colorSelect: Int = 0

    private var colorThumb: Int = 0

    private var colorUnselect: Int = 0

    private var heightBackground: Int = 0

    private var padding_Left: Int = 0

    private var padding_Right: Int = 0

    var listener: SeekBarListener? = null


    constructor(context: Context?) : super(context) {
        init()
    }

    /**
     * Only this constructor reads the SeekBarTrim attributes; the other two leave colors and sizes
     * at 0. The thumb color is color_pink whatever the attributes say.
     */
    @SuppressLint("Recycle")
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        val ta = context!!.obtainStyledAttributes(attrs, R.styleable.SeekBarTrim)
        radius = ta.getDimensionPixelSize(R.styleable.SeekBarTrim_cornerRadius, 4).toFloat()
        circle = ta.getDimensionPixelSize(R.styleable.SeekBarTrim_radiusThumb, 4)
        colorSelect = ta.getColor(R.styleable.SeekBarTrim_colorSelected, context.resources.getColor(R.color.color_pink))
        colorThumb = context.resources.getColor(R.color.color_pink)
        colorUnselect = ta.getColor(R.styleable.SeekBarTrim_colorUnselected, resources.getColor(R.color.color_grey_light))
        heightBackground = ta.getDimensionPixelSize(R.styleable.SeekBarTrim_heightBar, 5)
        padding_Left = ta.getDimensionPixelSize(R.styleable.SeekBarTrim_paddingLeftBar, 5)
        padding_Right = ta.getDimensionPixelSize(R.styleable.SeekBarTrim_paddingRightBar, 5)
        // Has to run after the attributes are read, because each Paint copies its color when it is
        // created.
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init()
    }


    private fun init() {
        paint = Paint()
        paint.isAntiAlias = true
        paint.color = colorUnselect

        paintSeclect = Paint()
        paintSeclect.isAntiAlias = true
        paintSeclect.color = colorSelect

        paintThumb = Paint()
        paintThumb.isAntiAlias = true
        paintThumb.color = colorThumb

        paintStroke = Paint()
        paintStroke.isAntiAlias = true
        paintStroke.color = Color.WHITE
        paintStroke.strokeWidth = context.resources.getDimensionPixelSize(R.dimen._1sdp).toFloat()
        paintStroke.style = Paint.Style.STROKE
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)

        setMeasuredDimension(widthSize, height)

        // The guard lets later layout passes keep a dragged end position. A setTimeEnd made before
        // the first measure is overwritten here.
        if (!isFirst) {
            isFirst = true
            posThumbEnd = widthSize - padding_Left.toFloat() - padding_Right
        }
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas?) {

        // Centres the bar vertically: height 40 and heightBackground 5 give top 17.5, so the bar
        // spans 17.5 to 22.5.
        val top = (height - heightBackground).toFloat() / 2

        // background

        val rectF = RectF(padding_Left.toFloat(), top, width.toFloat() - padding_Right, height.toFloat() - top)
        canvas?.drawRoundRect(rectF, radius, radius, paint)

        val rectSelect = RectF(posThumbStart + padding_Left, top, posThumbEnd + padding_Left, height.toFloat() - top)
        canvas?.drawRoundRect(rectSelect, radius, radius, paintSeclect)

        // start thumb

        var startThumb = posThumbStart + padding_Left

        canvas?.drawCircle(startThumb, height.toFloat() / 2, circle.toFloat(), paintThumb)
        // The white ring is drawn after the fill, so the outline stays on top.
        canvas?.drawCircle(startThumb, height.toFloat() / 2, circle.toFloat(), paintStroke)

        startThumb = posThumbEnd + padding_Left
        canvas?.drawCircle(startThumb, height.toFloat() / 2, circle.toFloat(), paintThumb)
        canvas?.drawCircle(startThumb, height.toFloat() / 2, circle.toFloat(), paintStroke)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event != null) {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // The gap is scaled by the full view width: timeLimit 5000, width 1000 and
                    // duration 50000 give 100 px. With duration 0 the quotient is infinite, and
                    // toInt gives Int.MAX_VALUE.
                    spaceLimit = (timeLimit * width).toFloat().div(duration).toInt()

                    xPrevious = event.x
                    // A hit is within 2 * circle of a thumb centre: circle 4, padding_Left 5 and
                    // posThumbStart 0 make x from -3 to 13 grab the start thumb. When the thumbs
                    // are close, both can be hit and then move together.
                    isTouchPosThumbStart =
                        xPrevious >= (posThumbStart + padding_Left - circle * 2) && xPrevious <= (posThumbStart + padding_Left + 2 * circle)
                    isTouchPosThumbEnd =
                        xPrevious >= (posThumbEnd + padding_Left - circle * 2) && xPrevious <= (posThumbEnd + padding_Left + 2 * circle)
                    // A touch away from both thumbs still drags, and it moves the end thumb; only
                    // ACTION_UP clears this flag.
                    if (!isTouchPosThumbEnd && !isTouchPosThumbStart) {
                        isTouchPosThumb = true
                    }

                    if (isTouchPosThumbEnd || isTouchPosThumbStart) {
                        listener?.onStartTouch()
                    }
                }
                MotionEvent.ACTION_MOVE -> {

                    // xPrevious is updated before the limits are checked, so a rejected step is
                    // dropped rather than added up.
                    val cursor = event.x - xPrevious
                    xPrevious = event.x
                    if (isTouchPosThumbStart) {
                        posThumbStart += cursor

                        if (posThumbStart <= 0) {
                            posThumbStart = 0f
                        }

                        // Keeps the start at least circle + spaceLimit pixels before the end. A
                        // breaking step is undone and the method returns without invalidate, which
                        // also skips the end branches for this event.
                        if (posThumbStart >= (posThumbEnd - circle - spaceLimit)) {
                            posThumbStart -= cursor
                            return true
                        }

                        // posThumbStart 250 on a 1000 px track with duration 60000 gives 15000.
                        val time = (posThumbStart * duration) / (width - padding_Left - padding_Right)

                        listener?.onChangeTimeStart(time.toInt())

                    }

                    if (isTouchPosThumbEnd) {
                        posThumbEnd += cursor
                        if (posThumbEnd >= (width - padding_Left - padding_Right)) {
                            posThumbEnd = (width - padding_Right - padding_Left).toFloat()
                        }

                        // The end has to stay circle / 2 (integer division) plus spaceLimit past
                        // the start.
                        if (posThumbEnd < (posThumbStart + circle / 2 + spaceLimit)) {
                            posThumbEnd -= cursor
                            return true
                        }

                        val time = (posThumbEnd * duration) / (width - padding_Right - padding_Left)

                        listener?.onChangeTimeEnd(time.toInt())

                    }

                    // Uses the same movement and limits as the end thumb, for drags that started
                    // off both thumbs.
                    if (isTouchPosThumb) {
                        posThumbEnd += cursor
                        if (posThumbEnd >= (width - padding_Left - padding_Right)) {
                            posThumbEnd = (width - padding_Right - padding_Left).toFloat()
                        }

                        if (posThumbEnd < (posThumbStart + circle / 2 + spaceLimit)) {
                            posThumbEnd -= cursor
                            return true
                        }

                        val time = (posThumbEnd * duration) / (width - padding_Right - padding_Left)

                        listener?.onChangeTimeEnd(time.toInt())
                    }


                    invalidate()
                }
                MotionEvent.ACTION_UP -> {
                    // Reports false for the start thumb and true for the end thumb. Both fire if
                    // both were grabbed, and neither fires for an off-thumb drag.
                    if (isTouchPosThumbStart) {
                        listener?.onStopTouch(false)
                    }
                    if (isTouchPosThumbEnd) {
                        listener?.onStopTouch(true)
                    }
                    isTouchPosThumb = false
                }
            }
            return true
        }

        return false
    }

    /**
     * Has to be set before any touch or setTimeStart or setTimeEnd call, because each of them
     * divides by it.
     */
    fun setDurationVideo(duration: Int) {
        this.duration = duration
    }

    /**
     * Reads the current width, so the result fits the track only once the view has been laid out.
     */
    fun setTimeStart(time: Int) {
        // Float arithmetic: time * track in Int would wrap past Int.MAX_VALUE, some 35 minutes on a
        // 1000 px track.
        posThumbStart = time.toFloat() * (width - padding_Left - padding_Right) / duration
        invalidate()
    }

    fun setTimeEnd(time: Int) {
        posThumbEnd = time.toFloat() * (width - padding_Left - padding_Right) / duration
        invalidate()
    }


    /**
     * Times are in the units of the duration given to setDurationVideo, cut down to Int.
     */
    interface SeekBarListener {
        fun onChangeTimeStart(time: Int)

        fun onChangeTimeEnd(time: Int)

        fun onStartTouch()

        fun onStopTouch(isEnd: Boolean)
    }
}
