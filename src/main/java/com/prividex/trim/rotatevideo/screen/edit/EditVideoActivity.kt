/*
 * Plays a chosen video on a looping MediaPlayer and lets the user trim it with a two-thumb seek
 * bar, turn it in 90-degree steps and mirror it, then hands the result to the save screen.
 * setupVideoView builds the player, and its prepared listener records size and duration, creates
 * the GL surface view in addVideoView and starts a one-second loop check. The rotate and flip
 * handlers update the shared rotate, ratioVideo and flip flags on that view. The save click packs
 * them, with start, end and sizes, into a VideoEdit. videoview is lateinit, so handlers touching
 * it need the prepared callback to have run first.
 */
package com.prividex.trim.rotatevideo.screen.edit

import android.annotation.SuppressLint
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import com.alletro.screenrecorder.gl.VideoSurfaceView
import com.prividex.trim.rotatevideo.R
import com.prividex.trim.rotatevideo.data.model.VideoEdit
import com.prividex.trim.rotatevideo.screen.BaseAcvitity
import com.prividex.trim.rotatevideo.screen.save.SaveVideoActivity
import com.prividex.trim.rotatevideo.utils.Constants
import com.prividex.trim.rotatevideo.utils.Utils
import com.prividex.trim.rotatevideo.utils.format
import com.prividex.trim.rotatevideo.utils.formatTime
import com.prividex.trim.rotatevideo.widget.SeekBarTrim
import kotlinx.android.synthetic.main.activity_edit_video.*

class EditVideoActivity : BaseAcvitity(), EditVideoView {

    // Trim bounds in milliseconds, set from the seek bar; end becomes the full duration once the
    // player is prepared.
    var start = 0
    var end = 0
    private var mp: MediaPlayer? = null
    private lateinit var videoview : VideoSurfaceView
    private var duration = 0
    private var handleVideo: Handler? = null
    private var runnableVideo: Runnable? = null

    // User rotation in degrees, kept in 90-degree steps between -270 and 270, so -90 and 270
    // describe the same turn.
    var rotate = 0f

    var widthVideo = 0
    var heightVideo = 0
    var widthView = 0
    var heightView = 0
    // Width over height of what is shown, swapped to height over width while the user rotation is
    // 90 or 270.
    var ratioVideo = 1f
    // File orientation read through Utils; it is added to rotate when choosing which flip axis a
    // button toggles.
    var orientation = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_video)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        setupView()

    }

    override fun onPause() {
        super.onPause()
        mp?.pause()

    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the pending loop runnable so it cannot fire after the player below is released.
        handleVideo?.removeCallbacksAndMessages(null)
        handleVideo = null
        runnableVideo = null
        mp?.stop()
        mp?.release()
    }

    override fun getPathVideo(): String {
        return intent.getStringExtra(Constants.EXTRA_VIDEO)
    }

    private fun setupView() {
        sb_trimvideo.listener = seekBarTrimListener
        setupVideoView()
        iv_rotate_left.setOnClickListener(onClickRotate)
        iv_rotate_right.setOnClickListener(onClickRotate)
        iv_flip_hori.setOnClickListener(onClickFlip)
        iv_flip_ver.setOnClickListener(onClickFlip)
        vv_bottom.setOnClickListener {  }
        iv_save.setOnClickListener {
            val intent = Intent(this, SaveVideoActivity::class.java)
            // Rotation is truncated to an Int here, and the flip flags are read back from the view
            // rather than kept in fields.
            intent.putExtra(Constants.EXTRA_VIDEO_EDIT, VideoEdit(getPathVideo(), widthVideo, heightVideo, widthView, heightView, start, end, duration, rotate.toInt(),orientation, videoview.isFlipVertical, videoview.isFlipHorizontal ))
            finish()
            startActivity(intent)
            overridePendingTransition(R.anim.amin_right, R.anim.amin_right)
        }

    }


    private fun setupVideoView() {
        orientation = Utils.getOrientationVideo(getPathVideo())
        mp = MediaPlayer()
        mp!!.setDataSource(getPathVideo())
        mp!!.prepare()
        mp!!.setOnPreparedListener { mp ->
            mp.seekTo(start)
            widthVideo = mp.videoWidth
            heightVideo = mp.videoHeight
            duration = mp.duration
            end = duration
            // For example, 1920 by 1080 gives about 1.78 and 1080 by 1920 about 0.56.
            ratioVideo = widthVideo.toFloat() / heightVideo
            addVideoView(mp)
            sb_trimvideo.setDurationVideo(duration)
            // Dividing by 1000f turns milliseconds into seconds, so a start of 12500 is shown from
            // 12.5.
            tv_start.setText((start / 1000f).format(1).toString(), TextView.BufferType.EDITABLE)
            tv_end.setText((end / 1000f).format(1).toString(), TextView.BufferType.EDITABLE)
            handleLoopVideo()
        }
        // When playback reaches the file's end, it restarts from the trim start so the preview
        // keeps looping.
        mp!!.setOnCompletionListener { mp ->
            mp.seekTo(start)
            mp.start()
        }
        mp!!.start()
    }

    private fun handleLoopVideo() {
        handleVideo = Handler()
        runnableVideo = object : Runnable {
            @SuppressLint("SetTextI18n")
            override fun run() {

                if (mp != null) {
                    // Wraps back to the trim start once playback passes end; this runs only once a
                    // second, so playback can run up to a second past end.
                    if (mp?.currentPosition!! >= end) {
                        mp?.seekTo(start)
                    }
                }
                tv_time_video.text = mp!!.currentPosition.toLong().formatTime() + "/" + duration.toLong().formatTime()
                // Re-posts itself every second until onDestroy clears the handler's callbacks.
                handleVideo?.postDelayed(this, 1000)
            }
        }
        handleVideo?.postDelayed(runnableVideo, 1000)
    }

    private val onClickRotate = View.OnClickListener { view ->

        when (view.id) {
            R.id.iv_rotate_left -> {
                rotationLeft()
            }
            R.id.iv_rotate_right -> {
                rotationRight()
            }
        }

        // At 90 or 270 the frame's axes swap, so 1920 by 1080 gives 0.5625 instead of about 1.78.
        ratioVideo = if (Math.abs(rotate) == 90f || Math.abs(rotate) == 270f) {
            heightVideo.toFloat() / widthVideo
        } else {
            widthVideo.toFloat() / heightVideo
        }
        videoview.rotate = rotate
        videoview.ratioVideo = ratioVideo
        videoview.requestLayout()
        if (!mp!!.isPlaying) {
            mp!!.start()
        }
    }

    private fun rotationLeft() {
        // Stepping below -270 reaches -360, which wraps to 0.
        rotate -= 90f
        if (rotate == -360f) {
            rotate = 0f
        }
    }

    private fun rotationRight() {
        rotate += 90f
        // Stepping above 270 reaches 360, which wraps to 0.
        if (rotate == 360f) {
            rotate = 0f
        }
    }

    private val onClickFlip = View.OnClickListener { view ->

        when (view.id) {
            R.id.iv_flip_hori -> {

                // Combined angle of the file's own orientation and the user rotation. At 90 or 270
                // the frame's axes are swapped on screen, so the horizontal button toggles the
                // view's vertical flip. For example, orientation 90 with rotate 0 gives 90; a left turn's
                // negative sum counts by its size, so -90 counts as 90.
                val rotateOppo = Math.abs(((orientation+rotate)%360).toInt())
                if (rotateOppo==90 || rotateOppo ==270){
                    videoview.isFlipVertical = !videoview.isFlipVertical
                }else{
                    videoview.isFlipHorizontal = !videoview.isFlipHorizontal
                }
            }
            R.id.iv_flip_ver -> {

                // Same combined angle as for the horizontal button, with the axes swapped the
                // other way.
                val rotateOppo = Math.abs(((orientation+rotate)%360).toInt())
                if (rotateOppo==90 || rotateOppo ==270){
                    videoview.isFlipHorizontal = !videoview.isFlipHorizontal
                }else{
                    videoview.isFlipVertical = !videoview.isFlipVertical
                }

            }
        }

        videoview.requestLayout()
        if (!mp!!.isPlaying) {
            mp!!.start()
        }
    }

    private val seekBarTrimListener: SeekBarTrim.SeekBarListener = object : SeekBarTrim.SeekBarListener {
        override fun onStartTouch() {
            // Pauses while a thumb is dragged; onStopTouch starts playback again.
            mp?.pause()
        }
        @SuppressLint("SetTextI18n")
        override fun onChangeTimeEnd(time: Int) {
            end = time
            mp?.seekTo(time)

            tv_end.setText((end / 1000f).format(1).toString(), TextView.BufferType.EDITABLE)
        }
        @SuppressLint("SetTextI18n")
        override fun onChangeTimeStart(time: Int) {
            start = time
            mp?.seekTo(time)
            tv_start.setText((start / 1000f).format(1).toString(), TextView.BufferType.EDITABLE)

        }

        // Releasing the end thumb resumes two seconds before end so the cut can be previewed, e.g.
        // an end of 10000 seeks to 8000.
        override fun onStopTouch(isEnd: Boolean) {
            if (isEnd) {
                mp?.seekTo(end - 2 * 1000)
            } else {
                mp?.seekTo(start)
            }
            mp?.start()
        }
    }

    private fun addVideoView(mp: MediaPlayer) {

        // Posted so the frame has been laid out and its width and height are known before sizes
        // are computed.
        fr_videoview.post(Runnable {

            updateWidthHeightVideoView(ratioVideo, fr_videoview.width, fr_videoview.height)
            videoview = VideoSurfaceView(baseContext, mp,ratioVideo,rotate,orientation)
            videoview.ratioVideoNormal = ratioVideo

            // A square video gets the explicit size computed above. Any other ratio fills the
            // parent and relies on the view's ratioVideo for its proportions.
            val params = if (ratioVideo!=1f){
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }else{
                FrameLayout.LayoutParams(widthView, heightView)
            }

            params.gravity = Gravity.CENTER
            videoview.layoutParams = params

            videoview.ratioVideo = ratioVideo

            // must resume openGL after change it
            videoview.onResume()
            fr_videoview.addView(videoview)

            // Tapping the video toggles between pause and play.
            videoview.setOnClickListener {
                if (mp.isPlaying) {
                    mp.pause()
                } else {
                    mp.start()
                }
            }
        })

    }

    // Fits the ratio inside the frame: a wide video takes the full width, a tall one the full
    // height, and a square one a square as wide as the frame. For example, ratio 2 in a 1080-wide
    // frame gives 1080 by 540.
    fun updateWidthHeightVideoView(ratioSource: Float, widthV : Int, heightV : Int) {
        if (ratioSource > 1) {
            widthView = widthV
            heightView = (widthView * 1f / ratioSource).toInt()
        } else if (ratioSource < 1) {
            if (ratioSource < 1) {
                heightView = heightV
                widthView = (heightView * ratioSource).toInt()
            } else {
                heightView = heightV
                widthView = (heightView * ratioSource).toInt()
            }
        } else {
            widthView = widthV
            heightView = widthView
        }
    }
}
