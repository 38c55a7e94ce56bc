package com.prividex.trim.rotatevideo.screen.save

import android.content.Intent
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCrypto
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Build
import android.os.Looper
import android.view.Surface
import com.prividex.trim.rotatevideo.R
import com.prividex.trim.rotatevideo.data.model.VideoEdit
import com.prividex.trim.rotatevideo.screen.main.MainActivity
import com.prividex.trim.rotatevideo.utils.Constants
import com.prividex.trim.rotatevideo.widget.progressbar.SpecialProgressBarView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import java.nio.ByteBuffer

/**
 * The device's codecs where Robolectric's leave off: the encoder gets an input surface and ends its
 * stream when told to, and a decoded frame released for rendering reaches the decoder's surface.
 * It also tells the size the video encoder was configured with and the audio encoder's rate,
 * channels and profile, and, told to, fails the video decoder as a device's does.
 */
@Implements(MediaCodec::class)
class DeviceCodec : ShadowMediaCodec() {
    private var surface: Surface? = null

    @Implementation(minSdk = 27)
    override fun native_configure(
        keys: Array<String>, values: Array<Any>, surface: Surface?, crypto: MediaCrypto?,
        @ClassName("android.os.IHwBinder") descramblerBinder: Any?, flags: Int
    ) {
        this.surface = surface
        val format = keys.zip(values).toMap()
        if (flags == MediaCodec.CONFIGURE_FLAG_ENCODE && format["mime"] == "video/avc") {
            encodedSize = format["width"] to format["height"]
        }
        if (flags == MediaCodec.CONFIGURE_FLAG_ENCODE && format["mime"] == "audio/mp4a-latm") {
            encodedAudio = listOf(format["sample-rate"], format["channel-count"], format["aac-profile"])
        }
        super.native_configure(keys, values, surface, crypto, descramblerBinder, flags)
    }

    @Implementation
    fun createInputSurface() = Surface(SurfaceTexture(0))

    @Implementation
    override fun native_queueInputBuffer(index: Int, offset: Int, size: Int, presentationTimeUs: Long, flags: Int) {
        if (failDecoding && surface != null) {
            val error = ReflectionHelpers.callConstructor(MediaCodec.CodecException::class.java,
                ClassParameter.from(Int::class.java, 0), ClassParameter.from(Int::class.java, 0), ClassParameter.from(String::class.java, "decode"))
            // As the codec's native side posts it: EVENT_CALLBACK (1) of kind CB_ERROR (3)
            ReflectionHelpers.callInstanceMethod<Unit>(this, "postFakeNativeEvent", ClassParameter.from(Int::class.java, 1),
                ClassParameter.from(Int::class.java, 3), ClassParameter.from(Int::class.java, 0), ClassParameter.from(Any::class.java, error))
        } else super.native_queueInputBuffer(index, offset, size, presentationTimeUs, flags)
    }

    @Implementation
    fun signalEndOfInputStream() {
        // Called back with free input buffers, or (without callbacks) asking for one.
        val free = ReflectionHelpers.getField<List<Int>>(this, "inputBuffersPendingQueuing").firstOrNull()
        native_queueInputBuffer(free ?: native_dequeueInputBuffer(0), 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
    }

    @Implementation
    override fun releaseOutputBuffer(index: Int, render: Boolean) {
        if (render) surface?.let { it.unlockCanvasAndPost(it.lockCanvas(null)) }
        super.releaseOutputBuffer(index, render)
    }

    companion object {
        var encodedSize: Pair<Any?, Any?>? = null
        var encodedAudio: List<Any?>? = null
        var failDecoding = false
    }
}

/**
 * A device's extractor, where Robolectric's answers true once more: advance() answers false once
 * the last sample has been passed.
 */
@Implements(MediaExtractor::class)
class DeviceExtractor : ShadowMediaExtractor() {
    @Implementation
    override fun advance() = super.advance() && readSampleData(ByteBuffer.allocate(1), 0) >= 0
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceCodec::class, DeviceExtractor::class])
class SaveWithFlipTest {
    private val source = "/sdcard/DCIM/clip.mp4"

    @Before
    fun setUp() {
        ShadowEnvironment.setExternalStorageDirectory(File(Constants.FOLDER).parentFile!!.toPath())
        File(Constants.FOLDER).deleteRecursively()
        File(Constants.FOLDER_VIDEO).mkdirs()
        DeviceCodec.encodedSize = null
        DeviceCodec.failDecoding = false
        ShadowPausedAsyncTask.overrideExecutor { Thread(it).start() }
        encoder("video/avc", MediaFormat.createVideoFormat("video/avc", 1920, 1080))
        encoder("audio/mp4a-latm", MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2))
        val video = MediaFormat.createVideoFormat("video/avc", 1280, 720)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(source), video, ByteArray(3000))
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(source), MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 1), ByteArray(500))
    }

    private fun encoder(mime: String, format: MediaFormat) {
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true)
        if (mime.startsWith("video/")) capabilities.setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface))
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("$mime.encoder").setIsEncoder(true).setCapabilities(capabilities.build()).build()
        )
    }

    /**
     * Saves a flip over the whole video from the save screen, serving the main looper (where the
     * encoders' callbacks and the decoded frames arrive) until the screen goes back to the main
     * screen or shows the error. Gives the texts the progress bar showed.
     */
    private fun save(rotate: Int, api19: Boolean = false, path: String = source): Pair<SaveVideoActivity, List<String>> {
        val sdk = Build.VERSION.SDK_INT
        if (api19) ShadowPausedAsyncTask.overrideExecutor { task ->
            Thread {
                ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 19)
                try { task.run() } finally { ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk) }
            }.start()
        }
        val edit = VideoEdit(path, 721, 405, 320, 180, 0, 10_000, 10_000, rotate, 0, true, false)
        val activity = Robolectric.buildActivity(SaveVideoActivity::class.java, Intent().putExtra(Constants.EXTRA_VIDEO_EDIT, edit))
            .setup().get()
        val bar = activity.findViewById<SpecialProgressBarView>(R.id.spv_progressbar)
        val texts = mutableListOf(bar.contentDescription.toString())
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.currentTimeMillis() + 20_000
        while (shadowOf(activity).peekNextStartedActivity() == null && ShadowToast.getLatestToast() == null) {
            assertTrue("the save neither ended nor failed", System.currentTimeMillis() < deadline)
            if (looper.isIdle) Thread.sleep(2) else looper.runOneTask()
            bar.contentDescription.toString().let { if (it != texts.last()) texts.add(it) }
        }
        return activity to texts
    }

    @Test
    fun aFlipIsDecodedDrawnEncodedAndMuxedIntoANewVideo() {
        val (activity, texts) = save(rotate = 0)

        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The audio, decoded and encoded again as AAC LC at its own rate and channels, is muxed
        // beside the video track.
        assertEquals(500L, File(Constants.FOLDER_VIDEO).listFiles()!!.single().length())
        assertEquals(listOf(48000, 1, MediaCodecInfo.CodecProfileLevel.AACObjectLC), DeviceCodec.encodedAudio)
        // Sizes are rounded up to even ones.
        assertEquals(722 to 406, DeviceCodec.encodedSize)
        // The one frame is the whole video, yet the bar waits at 99% for the end.
        assertEquals(listOf("0%", "99%", "done"), texts)
    }

    @Test
    fun onApi19TheFlipRunsWithTheSynchronousCodecCalls() {
        val (activity, texts) = save(rotate = 90, api19 = true)

        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The audio samples are copied over as they are.
        assertEquals(500L, File(Constants.FOLDER_VIDEO).listFiles()!!.single().length())
        assertEquals(406 to 722, DeviceCodec.encodedSize)
        assertEquals("done", texts.last())
    }

    @Test
    fun everyQuarterTurnSwapsTheSavedSize() {
        for (rotate in listOf(-270, -90, 90, 270)) {
            save(rotate)
            assertEquals("turned $rotate", 406 to 722, DeviceCodec.encodedSize)
        }
        save(-180)
        assertEquals(722 to 406, DeviceCodec.encodedSize)
    }

    @Test
    fun aCodecThatFailsEndsTheSaveInTheErrorInsteadOfWaitingForever() {
        // Without sound, no other stream is still running when the failed one is released.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/sdcard/DCIM/silent.mp4"), MediaFormat.createVideoFormat("video/avc", 1280, 720), ByteArray(3000))
        DeviceCodec.failDecoding = true

        val (activity, _) = save(rotate = 0, path = "/sdcard/DCIM/silent.mp4")

        assertEquals("error", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }
}
