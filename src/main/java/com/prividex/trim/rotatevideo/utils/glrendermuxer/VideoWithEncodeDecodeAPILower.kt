/*
 * startTrim runs a whole transcode on the calling thread. Video flows extractor → decoder →
 * OutputSurface texture → InputSurface → encoder → muxer, and audio is copied afterwards into the
 * same muxer. The order of setup steps matters: the InputSurface is made current before the
 * OutputSurface is built, and the audio track is added before the muxer starts. Each encoded frame
 * that is written is reported to the listener.
 */
package com.prividex.trim.rotatevideo.utils.glrendermuxer

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import com.alletro.screenrecorder.gl.RawReader
import com.prividex.trim.rotatevideo.R
import com.prividex.trim.rotatevideo.task.SaveVideoWithDecodeEncodeTask
import java.nio.ByteBuffer

/**
 * The API 19 transcode, with the synchronous MediaCodec calls (the callbacks need API 21): each
 * decoded frame is drawn rotated and flipped into the encoder's input surface and encoded as
 * H.264; the audio samples are copied over as they are.
 */
class VideoWithEncodeDecodeAPILower(
    private val context: Context,
    private val input: String,
    private val output: String,
    private val width: Int,
    private val height: Int,
    private val scaleX: Float,
    private val scaleY: Float,
    private val rotation: Int,
    private val isFlipVer: Boolean,
    private val isFlipHorizontal: Boolean,
    private val listener: SaveVideoWithDecodeEncodeTask.DecodeEncodeListener
) {
    fun startTrim() {
        val extractor = MediaExtractor()
        extractor.setDataSource(input)
        // Selecting the track makes readSampleData below return only video samples; the track's
        // format configures the decoder.
        val inputFormat = extractor.getTrackFormat(MediaCodecHelper.getAndSelectVideoTrackIndex(extractor))
        // A surface colour format means the encoder takes its frames from createInputSurface
        // rather than from input buffers.
        val outputFormat = MediaFormat.createVideoFormat("video/avc", width, height)
        outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
        // 8 Mbit/s, 28 frames per second and a key frame every 5 seconds.
        outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, 8000000)
        outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 28)
        outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5)
        val encoder = MediaCodec.createEncoderByType("video/avc")
        encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        // MediaCodec requires createInputSurface to be called after configure and before start.
        val inputSurface = InputSurface(encoder.createInputSurface())
        // Made current here so that the OutputSurface constructor, and every later draw, run in
        // this context on this thread.
        inputSurface.makeCurrent()
        encoder.start()
        val outputSurface = OutputSurface(
            RawReader.readTFfromRes(context, R.raw.vertex_shader),
            RawReader.readTFfromRes(context, R.raw.fragment_shader),
            scaleX,
            scaleY
        )
        val decoder = MediaCodec.createDecoderByType(MediaCodecHelper.getMimeTypeFor(inputFormat))
        // The decoder renders into OutputSurface's Surface instead of handing back bytes.
        decoder.configure(inputFormat, outputSurface.surface, null, 0)
        decoder.start()

        val muxer = MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        val audioExtractor = MediaExtractor()
        audioExtractor.setDataSource(input)
        val audioTrack = MediaCodecHelper.getAndSelectAudioTrackIndex(audioExtractor)
        // The audio track is added now, because the muxer rejects addTrack once it has started,
        // and it starts inside the loop below. The value is -1 when the file has no audio.
        val muxerAudioTrack = if (audioTrack >= 0) muxer.addTrack(audioExtractor.getTrackFormat(audioTrack)) else -1
        var muxerVideoTrack = -1

        val info = MediaCodec.BufferInfo()
        var inputDone = false
        var decodeDone = false
        var encodeDone = false
        var frames = 0
        // Each pass feeds the decoder once, drains one decoder output and drains one encoder
        // output, with each step waiting at most 10 ms.
        while (!encodeDone) {
            if (!inputDone) {
                val index = decoder.dequeueInputBuffer(TIMEOUT_US)
                if (index >= 0) {
                    // A negative size means the video track has no more samples.
                    val size = extractor.readSampleData(decoder.inputBuffers[index], 0)
                    if (size < 0) {
                        decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        inputDone = true
                    } else {
                        // The sample time in µs comes back as info.presentationTimeUs when this
                        // frame leaves the decoder.
                        decoder.queueInputBuffer(index, 0, size, extractor.sampleTime, 0)
                        extractor.advance()
                    }
                }
            }
            if (!decodeDone) {
                val index = decoder.dequeueOutputBuffer(info, TIMEOUT_US)
                if (index >= 0) {
                    // Empty buffers, such as a bare end-of-stream, are released without rendering,
                    // so no frame is awaited for them.
                    val render = info.size != 0
                    decoder.releaseOutputBuffer(index, render)
                    if (render) {
                        // Waits for the released frame to reach the texture; drawing earlier would
                        // draw the previous frame.
                        outputSurface.awaitNewImage()
                        outputSurface.drawImage(rotation, isFlipVer, isFlipHorizontal)
                        // µs to ns: 33 366 µs becomes 33 366 000 ns.
                        inputSurface.setPresentationTime(info.presentationTimeUs * 1000)
                        inputSurface.swapBuffers()
                    }
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        // Surface input has no input buffer to flag, so end of stream is signalled
                        // to the encoder this way.
                        encoder.signalEndOfInputStream()
                        decodeDone = true
                    }
                }
            }
            // The encoder is drained on every pass, even after the decoder has finished, until its
            // own end of stream.
            val index = encoder.dequeueOutputBuffer(info, TIMEOUT_US)
            // This arrives before the first encoded buffer. Adding the video track and starting
            // the muxer here means muxerVideoTrack is set before any write.
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                muxerVideoTrack = muxer.addTrack(encoder.outputFormat)
                muxer.start()
            } else if (index >= 0) {
                // Codec-config buffers are not written as samples, because the format passed to
                // addTrack carries them, and empty buffers are skipped. The listener gets the
                // running count, starting at 1.
                if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && info.size != 0) {
                    muxer.writeSampleData(muxerVideoTrack, encoder.outputBuffers[index], info)
                    listener.onProgress(++frames)
                }
                encoder.releaseOutputBuffer(index, false)
                encodeDone = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
            }
        }

        // Audio is written only after all the video, reusing info for each sample.
        if (muxerAudioTrack >= 0) {
            val buffer = ByteBuffer.allocate(1024 * 1024)
            while (true) {
                info.size = audioExtractor.readSampleData(buffer, 0)
                if (info.size < 0) break
                info.offset = 0
                info.presentationTimeUs = audioExtractor.sampleTime
                // The extractor's sample flags are passed on as the buffer flags.
                info.flags = audioExtractor.sampleFlags
                muxer.writeSampleData(muxerAudioTrack, buffer, info)
                audioExtractor.advance()
            }
        }

        // The decoder is released before the OutputSurface it renders into, and the encoder before
        // its InputSurface. Stopping the muxer last finishes the file.
        extractor.release()
        audioExtractor.release()
        decoder.stop()
        decoder.release()
        outputSurface.release()
        encoder.stop()
        encoder.release()
        inputSurface.release()
        muxer.stop()
        muxer.release()
    }

    companion object {
        private const val TIMEOUT_US = 10000L
    }
}
