/*
 * Robolectric tests of the edit screen. The shadow player reports a 10 s, 1280×720 video for path,
 * and some tests add a rotation to the file's metadata. open builds the screen from the gallery
 * intent; small helpers find views, click them and drag the trim bar with made-up touch events.
 * The tests cover the trim fields and the clock, the trim handles with their 5 s gap, thumb hits
 * with unequal paddings, the shader program being built once, rotate and flip reaching the
 * preview, flips swapping axes under a quarter turn, and the edit handed over on save.
 */
package com.prividex.trim.rotatevideo.screen.edit

import android.content.Intent
import android.media.MediaMetadataRetriever
import android.opengl.GLES20
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.alletro.screenrecorder.gl.VideoSurfaceView
import com.prividex.trim.rotatevideo.R
import com.prividex.trim.rotatevideo.data.model.VideoEdit
import com.prividex.trim.rotatevideo.screen.save.SaveVideoActivity
import com.prividex.trim.rotatevideo.utils.Constants
import com.prividex.trim.rotatevideo.widget.SeekBarTrim
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy
import java.time.Duration
import javax.microedition.khronos.opengles.GL10

@RunWith(RobolectricTestRunner::class)
class EditVideoActivityTest {
    /**
     * Only a key: the shadow player and the metadata retriever look their data up by this string.
     */
    private val path = "/sdcard/DCIM/clip.mp4"

    @Before
    fun setUp() {
        // A duration of 10 000 ms and a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(10_000, 0))
        // Each player created gets a 1280×720 size through its shadow's fields.
        ShadowMediaPlayer.setCreateListener { _, shadow ->
            ReflectionHelpers.setField(shadow, "videoWidth", 1280)
            ReflectionHelpers.setField(shadow, "videoHeight", 720)
        }
    }

    /** The screen as the gallery tap opens it, the player prepared and the preview added. */
    private fun open(): EditVideoActivity {
        val intent = Intent().putExtra(Constants.EXTRA_VIDEO, path)
        val activity = Robolectric.buildActivity(EditVideoActivity::class.java, intent).setup().get()
        // Idling runs the prepared callback, which fills the trim fields and adds the preview.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun EditVideoActivity.preview() = findViewById<FrameLayout>(R.id.fr_videoview).getChildAt(0) as VideoSurfaceView

    /**
     * Clicks the views in the order given, so repeated ids toggle repeatedly.
     */
    private fun EditVideoActivity.click(vararg ids: Int) = ids.forEach { findViewById<android.view.View>(it).performClick() }

    private fun EditVideoActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Presses the trim bar at x and drags it by each of the steps. */
    private fun SeekBarTrim.drag(x: Float, vararg steps: Float) {
        // All events share one timestamp, and each move is relative to the previous position.
        val time = SystemClock.uptimeMillis()
        dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 20f, 0))
        var at = x
        for (step in steps) {
            at += step
            dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, at, 20f, 0))
        }
        dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, at, 20f, 0))
    }

    @Test
    fun thePreparedPlayerFillsTheTrimFieldsAndTheClock() {
        val activity = open()

        assertEquals("0.0", activity.text(R.id.tv_start))
        assertEquals("10.0", activity.text(R.id.tv_end))
        assertEquals(10_000, activity.end)
        // Each call advances the clock by 2 s and reads the label, so two reads differ only while
        // the video plays.
        val clock = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000)); activity.text(R.id.tv_time_video) }
        assertEquals("00:01/00:10", clock())

        // Tapping the video pauses it (the clock, a tick behind, then holds), and tapping again plays on.
        val preview = activity.preview()
        preview.performClick()
        val paused = clock()
        assertEquals(paused, clock())
        preview.performClick()
        // The first read after resuming is discarded because of the label's lag.
        clock()
        assertNotEquals(paused, clock())
    }

    @Test
    fun draggingTheEndHandleMovesTheEndAndTheStartStopsFiveSecondsBeforeIt() {
        val activity = open()
        val bar = activity.findViewById<SeekBarTrim>(R.id.sb_trimvideo)
        // Assumes the bar's default padding of 12 px on each side; the track is the width minus
        // both paddings.
        val pad = 12f
        val track = bar.width - 2 * pad
        assertTrue(track > 0)

        // Presses on the end thumb and drags it 100 px left. With a track of 1000 px the expected
        // end is 900 × 10 000 / 1000 = 9000 ms.
        bar.drag(bar.width - pad, -100f)
        val end = ((track - 100f) * 10_000 / track).toInt()
        assertEquals(end, activity.end)
        assertEquals(String.format("%.1f", end / 1000f), activity.text(R.id.tv_end))

        // The start moves 10 px, then every step that would bring it within 5 s of the end is undone.
        bar.drag(pad, 10f, track)
        val start = (10f * 10_000 / track).toInt()
        assertEquals(start, activity.start)
        assertEquals(String.format("%.1f", start / 1000f), activity.text(R.id.tv_start))
    }

    @Test
    fun withUnequalPaddingsTheEndThumbIsPlacedAndHitWhereItIsDrawn() {
        // A left padding of 40 px, a right padding of 10 px and a thumb radius of 8 px.
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.paddingLeftBar, "40px")
            .addAttribute(R.attr.paddingRightBar, "10px").addAttribute(R.attr.radiusThumb, "8px").build()
        val bar = SeekBarTrim(open(), attrs)
        // Measured and laid out by hand at 1050×40, so the track is 1050 − 40 − 10 = 1000 px.
        bar.measure(View.MeasureSpec.makeMeasureSpec(1050, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY))
        bar.layout(0, 0, 1050, 40)
        // The duration maps track positions to milliseconds.
        bar.setDurationVideo(10_000)
        val heard = mutableListOf<String>()
        bar.listener = object : SeekBarTrim.SeekBarListener {
            override fun onChangeTimeStart(time: Int) { heard.add("start $time") }
            override fun onChangeTimeEnd(time: Int) { heard.add("end $time") }
            override fun onStartTouch() { heard.add("touch") }
            override fun onStopTouch(isEnd: Boolean) { heard.add("stop end=$isEnd") }
        }

        // The end thumb stands at the track's end, 10 px from the right; 100 px back on the 1000 px
        // track is 90% of the video.
        bar.drag(1040f, -100f)

        // One touch, one end change at (1000 − 100) / 1000 × 10 000 = 9000, and a stop on the end
        // thumb. With no start events, the press did not hit the start thumb.
        assertEquals(listOf("touch", "end 9000", "stop end=true"), heard)
    }

    @Test
    fun thePreviewBuildsItsShaderProgramOncePerSurfaceNotEachFrame() {
        val renderer = open().preview().renderer
        // A GL10 whose every method does nothing and returns null, only to fill the renderer's
        // parameters.
        val gl = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10

        renderer.onSurfaceChanged(gl, 320, 180)
        // Creates a program only to read the current id: if the next id is just one higher, the
        // three frames created no program.
        val programs = GLES20.glCreateProgram()
        repeat(3) { renderer.onDrawFrame(gl) }

        assertEquals(programs + 1, GLES20.glCreateProgram())
    }

    @Test
    fun rotateAndFlipReachThePreview() {
        val activity = open()
        val preview = activity.preview()

        // Horizontal once and vertical twice leave only the horizontal flip set.
        activity.click(R.id.iv_flip_hori, R.id.iv_flip_ver, R.id.iv_flip_ver)
        assertTrue(preview.isFlipHorizontal)
        assertFalse(preview.isFlipVertical)
        activity.click(R.id.iv_rotate_right)
        assertEquals(90f, preview.rotate)
        // A quarter turn swaps the ratio to height over width.
        assertEquals(720f / 1280, preview.ratioVideo)

        // A full turn either way comes back to 0 and to the video's own ratio.
        activity.click(R.id.iv_rotate_left, R.id.iv_rotate_left, R.id.iv_rotate_left, R.id.iv_rotate_left)
        // Each left click subtracts 90: from 90 the steps are 0, -90, -180 and -270, and the fifth
        // click reaches -360, which shows as 0.
        assertEquals(-270f, preview.rotate)
        activity.click(R.id.iv_rotate_left)
        assertEquals(0f, preview.rotate)
        assertEquals(1280f / 720, preview.ratioVideo)
    }

    @Test
    fun underAQuarterTurnTheFlipsSwapAxes() {
        // The file turns itself by 90, so with no user turn a horizontal flip lands on the
        // vertical axis.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90")
        val activity = open()
        val preview = activity.preview()

        activity.click(R.id.iv_flip_hori)
        assertTrue(preview.isFlipVertical)
        assertFalse(preview.isFlipHorizontal)
        // A further quarter turn by the user makes a half turn, where the axes are the picture's own.
        activity.click(R.id.iv_rotate_right, R.id.iv_flip_hori)
        assertTrue(preview.isFlipHorizontal)
        // Turned back a quarter to the left of the file's own turn (-90 in all), the axes swap again.
        activity.click(R.id.iv_rotate_left, R.id.iv_rotate_left, R.id.iv_rotate_left, R.id.iv_flip_ver)
        assertEquals(-180f, preview.rotate)
        assertFalse(preview.isFlipHorizontal)
    }

    @Test
    fun saveHandsTheSaveScreenTheEditAndFinishes() {
        // The file turns 180; one left click brings the total to 90, so the vertical button sets
        // the horizontal flip.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "180")
        val activity = open()
        activity.click(R.id.iv_rotate_left, R.id.iv_flip_ver)

        activity.click(R.id.iv_save)

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(SaveVideoActivity::class.java.name, intent.component!!.className)
        val edit = intent.getParcelableExtra<VideoEdit>(Constants.EXTRA_VIDEO_EDIT)
        // The save size stays 1280×720 and the trim covers 0 to 10 000. rotate holds the user's
        // -90 and orientation holds the file's 180.
        assertEquals(
            VideoEdit(path, 1280, 720, activity.widthView, activity.heightView, 0, 10_000, 10_000, -90, 180, false, true),
            edit
        )
        // A non-zero view width shows that the equality above did not pass on zero sizes.
        assertTrue(activity.widthView > 0)
        assertTrue(activity.isFinishing)
    }
}
