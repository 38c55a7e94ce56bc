/*
 * Runs SaveVideoActivity with videos served by the shadowed extractor, and with HintMuxer
 * recording the orientation hint. Each AsyncTask is queued rather than run, so runTask() steps the
 * save one pass at a time. Each test varies the trim start, user turn, file orientation and flip
 * in a VideoEdit, then checks the files in FOLDER_VIDEO or FOLDER_TEMP, the hint, the progress
 * bar's content description, the toast and the next started activity. No encoder is registered
 * here, so a flip pass can only end in the error toast.
 */
package com.prividex.trim.rotatevideo.screen.save

import android.content.Intent
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Build
import android.os.Looper
import com.prividex.trim.rotatevideo.R
import com.prividex.trim.rotatevideo.data.model.VideoEdit
import com.prividex.trim.rotatevideo.screen.main.MainActivity
import com.prividex.trim.rotatevideo.utils.Constants
import com.prividex.trim.rotatevideo.widget.progressbar.SpecialProgressBarView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMuxer
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.io.File

/**
 * The device's muxer, which also tells the orientation hint it was given.
 */
@Implements(MediaMuxer::class)
class HintMuxer : ShadowMediaMuxer() {
    companion object {
        /**
         * Null means the app never set a hint; setUp resets it because the static value outlives
         * each test.
         */
        var hint: Int? = null

        @JvmStatic
        @Implementation
        fun nativeSetOrientationHint(nativeObject: Long, degrees: Int) {
            hint = degrees
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HintMuxer::class])
class SaveVideoActivityTest {
    /**
     * Only a key for the extractor shadow; no file exists at this path.
     */
    private val source = "/sdcard/DCIM/clip.mp4"
    /**
     * AsyncTasks wait here in order until runTask() takes them.
     */
    private val tasks = mutableListOf<Runnable>()

    @Before
    fun setUp() {
        ShadowEnvironment.setExternalStorageDirectory(File(Constants.FOLDER).parentFile!!.toPath())
        File(Constants.FOLDER).deleteRecursively()
        File(Constants.FOLDER_VIDEO).mkdirs()
        // Both folders are recreated after the wipe so the muxer can create its outputs.
        File(Constants.FOLDER_TEMP).mkdirs()
        HintMuxer.hint = null
        ShadowPausedAsyncTask.overrideExecutor { tasks.add(it) }
        tracks(source)
    }

    /** One H.264 sample of 3000 bytes and, with sound, one AAC sample of 500 bytes. */
    private fun tracks(path: String, sound: Boolean = true) {
        val video = MediaFormat.createVideoFormat("video/avc", 1280, 720)
        video.setLong(MediaFormat.KEY_DURATION, 10_000_000)
        // One 3000-byte sample in a 10 s (10,000,000 µs) track.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), video, ByteArray(3000) { it.toByte() })
        // Added after the video, so the video is track 0 and the audio track 1.
        if (sound) ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), ByteArray(500))
    }

    private fun open(edit: VideoEdit) = Robolectric.buildActivity(SaveVideoActivity::class.java, Intent().putExtra(Constants.EXTRA_VIDEO_EDIT, edit)).setup()

    /**
     * Only path, start, rotate, orientation and flip vary; every other constructor value is the
     * same in all tests.
     */
    private fun edit(start: Int = 0, rotate: Int = 0, orientation: Int = 0, flip: Boolean = false, path: String = source) =
        VideoEdit(path, 1280, 720, 320, 180, start, 10_000, 10_000, rotate, orientation, false, flip)

    /** Runs the next waiting task's background work, then what it posts to the screen. */
    private fun runTask() {
        // Oldest task first; throws if nothing is queued.
        tasks.removeAt(0).run()
        // Idling runs what the background work posted, such as progress and the finish step.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun SaveVideoActivity.bar() = findViewById<SpecialProgressBarView>(R.id.spv_progressbar)

    @Test
    fun savingCopiesTheSamplesWithTheWholeRotationAndReturnsToMain() {
        val activity = open(edit(rotate = -90, orientation = 0)).get()
        // The bar reads 0% before any work runs.
        assertEquals("0%", activity.bar().contentDescription)

        runTask()

        val saved = File(Constants.FOLDER_VIDEO).listFiles()!!.single()
        // Samples are copied unchanged: 3000 video bytes plus 500 audio bytes.
        assertEquals(3000L + 500, saved.length())
        // A user turn of -90 on a file at 0 is brought into 0..359 as 270.
        assertEquals(270, HintMuxer.hint)
        assertEquals("done", activity.bar().contentDescription)
        val main = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // The flag is masked, since other flags may be set too.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, main.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }

    @Test
    fun aUserTurnThatCompletesTheFilesOwnToAFullTurnSetsNoHint() {
        // 270 + 90 = 360, a full turn, so no hint call is made.
        open(edit(rotate = 270, orientation = 90))

        runTask()

        assertNull(HintMuxer.hint)
        assertEquals(1, File(Constants.FOLDER_VIDEO).listFiles()!!.size)
    }

    @Test
    fun aTrimmedFlipIsTrimmedIntoTheTempFolderUnturnedThenFlippedFromThere() {
        val activity = open(edit(start = 2000, rotate = 90, orientation = 90, flip = true)).get()
        // The bar has no text during the trim pass.
        assertNull(activity.bar().contentDescription)

        runTask()
        // The trim pass writes to the temp folder; the single sample starts inside the kept range,
        // so all 3500 bytes remain.
        val temp = File(Constants.FOLDER_TEMP).listFiles()!!.single()
        assertEquals(3000L + 500, temp.length())
        // Though 90 + 90 = 180, the trim pass sets no hint.
        assertNull(HintMuxer.hint)
        assertEquals("0%", activity.bar().contentDescription)

        // The flip pass reads the trimmed file; with no encoder on the device it ends in the error.
        tracks(temp.absolutePath)
        runTask()
        assertEquals("error", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun aVideoWithoutSoundIsSavedWithItsPictureAlone() {
        tracks("/sdcard/DCIM/silent.mp4", sound = false)
        val activity = open(edit(path = "/sdcard/DCIM/silent.mp4")).get()

        runTask()

        assertEquals(3000L, File(Constants.FOLDER_VIDEO).listFiles()!!.single().length())
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun beforeApi25AUserTurnAndTheFilesOwnPastAFullTurnAreWrapped() {
        tracks("/sdcard/DCIM/silent.mp4", sound = false)
        val sdk = Build.VERSION.SDK_INT
        // Each queued task runs its background part with SDK_INT 24. The real value is restored
        // before runTask idles, so posted results see the real SDK.
        ShadowPausedAsyncTask.overrideExecutor { task ->
            tasks.add(Runnable {
                ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 24)
                try { task.run() } finally { ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk) }
            })
        }
        val activity = open(edit(rotate = 270, orientation = 180, path = "/sdcard/DCIM/silent.mp4")).get()

        runTask()

        // 270 + 180 = 450 wraps to 90.
        assertEquals(90, HintMuxer.hint)
        assertEquals(3000L, File(Constants.FOLDER_VIDEO).listFiles()!!.single().length())
        assertEquals("done", activity.bar().contentDescription)
    }

    @Test
    fun aCopyThatCannotBeWrittenFailsTheSaveWithAnErrorWithOrWithoutAFlip() {
        // The app's folder is gone, so the muxer cannot create the new file.
        File(Constants.FOLDER).deleteRecursively()
        val copy = open(edit()).get()
        runTask()
        assertEquals("error", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(copy).nextStartedActivity)

        // Reset so the next toast checked is the flip's own.
        ShadowToast.reset()
        // The trim pass before a flip fails the same way, and no flip pass starts.
        val flip = open(edit(start = 2000, flip = true)).get()
        runTask()
        assertEquals("error", ShadowToast.getTextOfLatestToast())
        // No flip task was queued after the trim failed.
        assertTrue(tasks.isEmpty())
        assertNull(shadowOf(flip).nextStartedActivity)
    }

    @Test
    fun leavingTheScreenWhileSavingCancelsTheSave() {
        val screen = open(edit())

        // The screen is destroyed before its queued save runs.
        screen.pause().stop().destroy()
        runTask()

        assertNull(shadowOf(screen.get()).nextStartedActivity)
        // Progress never moves past 0% once the screen is gone.
        assertEquals("0%", screen.get().bar().contentDescription)
    }
}
