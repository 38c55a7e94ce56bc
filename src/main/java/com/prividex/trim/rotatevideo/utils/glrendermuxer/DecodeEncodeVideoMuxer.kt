/*
 * Transcodes one media file into an MPEG-4 file: the video is decoded onto an OpenGL surface,
 * redrawn with the requested rotation, flips and scale, and re-encoded as AVC, and the audio is
 * decoded and re-encoded as AAC. Asynchronous MediaCodec callbacks move the data. The extractors
 * feed the decoders, each decoded video frame is drawn into the encoder's input surface, and
 * decoded audio buffers are paired with free encoder input buffers through queues. Encoder output
 * waits in pending queues until every present stream's encoder has reported its format; the muxer
 * then starts and writes everything. The caller's thread blocks on a lock until the encoders reach
 * end of stream or a codec fails, and then all resources are released.
 */
package com.prividex.trim.rotatevideo.utils.glrendermuxer

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.Surface
import com.alletro.screenrecorder.gl.RawReader
import com.prividex.trim.rotatevideo.R
import com.prividex.trim.rotatevideo.task.SaveVideoWithDecodeEncodeTask
import java.nio.ByteBuffer
import java.util.LinkedList
import java.util.concurrent.atomic.AtomicReference

/**
 * orientation, isFlipVertical and isFlipHorizontal are passed to drawImage for every rendered
 * frame. isTab picks the video decoder that rescales its input to a width of 720. listener
 * receives the running count of encoded video buffers.
 */
class DecodeEncodeVideoMuxer(
    private val context: Context,
    private var outputVideo: String,
    private val orientation: Int,
    private val isFlipVertical: Boolean,
    private val isFlipHorizontal: Boolean,
    private val isTab: Boolean,
    private val listener: SaveVideoWithDecodeEncodeTask.DecodeEncodeListener
) {

    private var decodeVideoOuputFormat: MediaFormat? = null
    private var decodeAudioOuputFormat: MediaFormat? = null
    /**
     * The two encoder formats gate setupMuxer. Tracks can only be added once a format is known, so
     * the muxer waits for every present stream's encoder to report one. The decoder formats are
     * only recorded.
     */
    private var encodeVideoOuputFormat: MediaFormat? = null
    private var encodeAudioOuputFormat: MediaFormat? = null

    private var inputSurface: InputSurface? = null
    private var outputSurface: OutputSurface? = null

    /**
     * Decoded audio buffers that are waiting for a free encoder input buffer. Each index list is
     * added to and polled together with its matching info list, so position n in one always pairs
     * with position n in the other.
     */
    private var pendingAudioDecoderOutputBufferIndices: LinkedList<Int>? = null
    private var pendingAudioDecoderOutputBufferInfos: LinkedList<MediaCodec.BufferInfo>? = null
    /**
     * Audio encoder input buffers that have been handed over by the encoder but not yet filled.
     */
    private var pendingAudioEncoderInputBufferIndices: LinkedList<Int>? = null
    /**
     * Encoder output that arrived before the muxer started. setupMuxer drains these queues once it
     * has started the muxer.
     */
    private var pendingAudioEncoderOutputBufferIndices: LinkedList<Int>? = null
    private var pendingAudioEncoderOutputBufferInfos: LinkedList<MediaCodec.BufferInfo>? = null
    private var pendingVideoEncoderOutputBufferIndices: LinkedList<Int>? = null
    private var pendingVideoEncoderOutputBufferInfos: LinkedList<MediaCodec.BufferInfo>? = null

    /**
     * Track numbers returned by muxer.addTrack. Each stays -1 until setupMuxer adds the track, and
     * muxAudio writes nothing while the audio track is -1.
     */
    private var outputVideoTrack = -1
    private var outputAudioTrack = -1

    /**
     * Set by a decoder's input callback once its extractor has run out of samples. After that,
     * further input buffers are left unfilled.
     */
    private var videoExtractorDone = false
    private var audioExtractorDone = false

    private var videoDecodeDone = false
    private var audioDecodeDone = false

    /**
     * Written under lock by muxVideo and muxAudio, and read by awaitEncode to decide when the run
     * is over.
     */
    private var videoEncodeDone = false
    private var audioEncodeDone = false

    /**
     * Set while scanning the track MIME types. They decide which pipelines get built, which
     * formats setupMuxer waits for, and which done flags awaitEncode needs.
     */
    private var hasVideo = false
    private var hasAudio = false

    /**
     * Set under the lock when a codec reports an error: awaitEncode stops waiting, and the
     * transcode fails.
     */
    private var codecError = false

    private var audioExtractor: MediaExtractor? = null
    private var videoExtractor: MediaExtractor? = null
    private var videoDecode: MediaCodec? = null
    private var audioDecode: MediaCodec? = null
    private var videoEncode: MediaCodec? = null
    private var audioEncode: MediaCodec? = null
    private var muxer: MediaMuxer? = null
    /**
     * Becomes true only after muxer.start(). Until then, muxVideo and muxAudio queue their buffers
     * instead of writing, and releaseParamater releases an unstarted muxer without stopping it.
     */
    private var isMuxing = false

    /**
     * Monitor shared by the caller thread in awaitEncode and the codec callback threads that set
     * the done flags or codecError and call notifyAll.
     */
    private val lock = Object()

    private var videoExtractorFrameCount = 0
    private var videoDecodeFrameCount = 0
    /**
     * Incremented for each non-config encoded video buffer, including an empty end-of-stream
     * buffer, and reported through listener.onProgress.
     */
    private var videoEncodeFrameCount = 0

    private var audioExtractorFrameCount = 0
    private var audioDecodeFrameCount = 0
    private var audioEncodeFrameCount = 0

    private val VIDEO_MIME_TYPE = "video/avc"
    /**
     * 8,000,000 bits per second for the AVC encoder.
     */
    private val VIDEO_BITRATE = 8000000
    private val VIDEO_FRAME_RATE = 28

    private var videoDecodeHandleThread: HandlerThread? = null
    private var videoDecodeHandler: CallbackHandler? = null

    /**
     * KEY_I_FRAME_INTERVAL is measured in seconds, so a key frame is requested every 5 seconds.
     */
    private val VIDEO_IFRAME_INTERVAL = 5

    /**
     * Surface color format: the video encoder takes its frames from an input Surface rather than
     * from byte buffers.
     */
    private val VIDEO_COLOR_FORMAT = MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface

    private val AUDIO_MIME_TYPE = "audio/mp4a-latm"
    /**
     * 1 shl 20 = 1,048,576 bits per second.
     */
    private val AUDIO_BITRATE = 1 shl 20

    private val AUDIO_AAC_PROFILE = MediaCodecInfo.CodecProfileLevel.AACObjectLC

    /**
     * Timestamp of the last rendered video frame in seconds; for example, 2,500,000 µs gives 2.5.
     */
    private var time = 0f


    /**
     * Transcodes the file at pathinVideo into outputVideo and blocks until both encoders finish.
     * Returns false when no AVC encoder exists, when the file has neither audio nor video, when
     * the non-tab video decoder is null, or when a codec reports an error.
     */
    fun extractDecodeEditEncodeMux(
        pathinVideo: String,
        width: Int,
        height: Int,
        scaleX: Float,
        scaleY: Float
    ): Boolean {
        // Resets every flag and queue before any codec starts, because callbacks begin to fire as
        // soon as a codec is started.
        initParameter()
        // The first encoder that advertises video/avc. Returning here happens before the
        // MediaMuxer is constructed, so no output file is opened.
        val videoCodecInfo: MediaCodecInfo = selectCodec(VIDEO_MIME_TYPE)
            ?: // Unable to find an appropriate codec for this format.
            return false

        // May be null. It is only dereferenced when the input has an audio track.
        val audioCodecInfo = selectCodec(AUDIO_MIME_TYPE)
        // The muxer is created before the output formats are known; its tracks are added later, in
        // setupMuxer.
        muxer = MediaMuxer(outputVideo, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)

        //extractor audio and video track
        videoExtractor = creatExtractor(pathinVideo)
        // Every track is scanned. One track of a kind is enough to set its flag, and tracks whose
        // MIME type is neither audio/ nor video/ are ignored.
        for (trackIndex in 0 until videoExtractor!!.trackCount) {
            val format: MediaFormat = videoExtractor!!.getTrackFormat(trackIndex)
            val mime: String = format.getString(MediaFormat.KEY_MIME)
            if (mime.startsWith("audio/")) {
                hasAudio = true
            } else if (mime.startsWith("video/")) {
                hasVideo = true
            }
        }

        if (!hasAudio && !hasVideo) {
            //Neither an audio nor a video stream exists
            releaseParamater()
            return false
        }
        if (hasVideo) {
            // The audio pipeline opens its own extractor below, so each extractor advances through
            // only its own selected track.
            val videoTrackIndex = MediaCodecHelper.getAndSelectVideoTrackIndex(videoExtractor!!)
            val videoDecodeInputFormat = videoExtractor!!.getTrackFormat(videoTrackIndex)
            // The output size comes from the caller and does not depend on the source dimensions.
            val videoEncodeOutputFormat =
                MediaFormat.createVideoFormat(VIDEO_MIME_TYPE, width, height)
            videoEncodeOutputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, VIDEO_COLOR_FORMAT)
            videoEncodeOutputFormat.setInteger(MediaFormat.KEY_BIT_RATE, VIDEO_BITRATE)
            videoEncodeOutputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, VIDEO_FRAME_RATE)
            videoEncodeOutputFormat.setInteger(
                MediaFormat.KEY_I_FRAME_INTERVAL,
                VIDEO_IFRAME_INTERVAL
            )

            // Carries the encoder's input surface out of creatEncodeVideo, which creates it
            // between configure and start.
            val surface = AtomicReference<Surface>()
            videoEncode = creatEncodeVideo(videoCodecInfo, videoEncodeOutputFormat, surface)

            // The EGL context is made current so that OutputSurface can be built with the shader
            // sources. It is released again once the decoder exists, so that the decoder callback
            // can make it current for each frame.
            inputSurface = InputSurface(surface.get())
            inputSurface!!.makeCurrent()

            outputSurface = OutputSurface(
                RawReader.readTFfromRes(context, R.raw.vertex_shader),
                RawReader.readTFfromRes(context, R.raw.fragment_shader),
                scaleX,
                scaleY
            )
            // With isTab, the decoder's input format is rewritten to a width of 720 before
            // configure; otherwise the source dimensions are kept.
            if (isTab) {
                videoDecode = creatDecodeVideoTab(videoDecodeInputFormat, outputSurface!!.surface)
            } else {
                videoDecode = creatDecodeVideo(videoDecodeInputFormat, outputSurface!!.surface)
                if (videoDecode == null) return false
            }

            inputSurface!!.releaseEGLContext()
        }


        if (hasAudio) {
            audioExtractor = creatExtractor(pathinVideo)
            val audioTrackIndex = MediaCodecHelper.getAndSelectAudioTrackIndex(audioExtractor!!)
            val audioDecodeInputFormat = audioExtractor!!.getTrackFormat(audioTrackIndex)
            // The decoded PCM is encoded again at the source's own rate and channels.
            val audioEncodeOutputFormat = MediaFormat.createAudioFormat(
                AUDIO_MIME_TYPE,
                audioDecodeInputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                audioDecodeInputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            )
            audioEncodeOutputFormat.setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BITRATE)
            audioEncodeOutputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, AUDIO_AAC_PROFILE)

            // Throws if no AAC encoder was found, since audioCodecInfo is null in that case.
            audioEncode = creatEncodeAudio(audioCodecInfo!!, audioEncodeOutputFormat)
            // Either creation order works, because tryEncodeAudio does nothing until both a
            // decoded buffer and a free encoder input buffer are queued.
            audioDecode = creatDecodeAudio(audioDecodeInputFormat)
        }

        // All transcoding happens in the codec callbacks while this thread waits.
        awaitEncode()
        releaseParamater()

        // true only if both encoders reached end of stream without a codec error.
        return !codecError
    }

    /**
     * Decoders are stopped before the surface they render into is released, and encoders are
     * stopped before the muxer is stopped. A muxer that never started is only released.
     */
    private fun releaseParamater() {
        if (videoExtractor != null) videoExtractor!!.release()
        if (audioExtractor != null) audioExtractor!!.release()
        if (videoDecode != null) {
            videoDecode!!.stop()
            videoDecode!!.release()
        }
        if (outputSurface != null) outputSurface!!.release()
        if (videoEncode != null) {
            videoEncode!!.stop()
            videoEncode!!.release()
        }
        if (audioDecode != null) {
            audioDecode!!.stop()
            audioDecode!!.release()
        }
        if (audioEncode != null) {
            audioEncode!!.stop()
            audioEncode!!.release()
        }
        if (muxer != null) {
            if (isMuxing) muxer!!.stop()
            muxer!!.release()
        }
        if (inputSurface != null) inputSurface!!.release()
        // quitSafely lets messages already queued on the decoder thread finish before its looper
        // ends.
        if (videoDecodeHandleThread != null) videoDecodeHandleThread!!.quitSafely()
        // Nulling every reference makes a later run create fresh objects rather than touching
        // released ones.
        audioExtractor = null
        videoExtractor = null
        outputSurface = null
        inputSurface = null
        videoDecode = null
        audioDecode = null
        videoEncode = null
        audioEncode = null
        muxer = null
        videoDecodeHandleThread = null
    }

    /**
     * New LinkedLists drop any indices and infos left over from an earlier run.
     */
    private fun initParameter() {
        decodeVideoOuputFormat = null
        decodeAudioOuputFormat = null
        encodeVideoOuputFormat = null
        encodeAudioOuputFormat = null
        outputAudioTrack = -1
        outputVideoTrack = -1
        videoExtractorDone = false
        audioExtractorDone = false
        videoDecodeDone = false
        audioDecodeDone = false
        videoEncodeDone = false
        audioEncodeDone = false
        codecError = false
        pendingAudioDecoderOutputBufferIndices = LinkedList()
        pendingAudioDecoderOutputBufferInfos = LinkedList()
        pendingAudioEncoderInputBufferIndices = LinkedList()
        pendingVideoEncoderOutputBufferIndices = LinkedList()
        pendingVideoEncoderOutputBufferInfos = LinkedList()
        pendingAudioEncoderOutputBufferIndices = LinkedList()
        pendingAudioEncoderOutputBufferInfos = LinkedList()
        isMuxing = false

        videoExtractorFrameCount = 0
        videoDecodeFrameCount = 0
        videoEncodeFrameCount = 0
        audioExtractorFrameCount = 0
        audioDecodeFrameCount = 0
        audioEncodeFrameCount = 0
    }

    private fun creatExtractor(pathinVideo: String): MediaExtractor {
        val extractor = MediaExtractor()
        // Throws if the path cannot be opened as media.
        extractor.setDataSource(pathinVideo)
        return extractor
    }

    /**
     * Creates the decoder on videoDecodeHandleThread and then resizes the format it is configured
     * with. The format object passed in is modified in place. For a 1920×1080 source, scaledHeight
     * is 1080 × 720 / 1920 = 405, which rounds up to 406, so the decoder is configured at 720×406;
     * a 1080×1920 source gives 720×1280.
     */
    private fun creatDecodeVideoTab(
        inputFormat: MediaFormat,
        surface: Surface
    ): MediaCodec {
        videoDecodeHandleThread = HandlerThread("DecoderThread")
        videoDecodeHandleThread!!.start()
        videoDecodeHandler = CallbackHandler(videoDecodeHandleThread!!.looper)
        videoDecodeHandler!!.creat(false, MediaCodecHelper.getMimeTypeFor(inputFormat), callbackDecodeVideo!!)
        val codec = videoDecodeHandler!!.codec!!
        // Decode at a fixed width of 720, keeping the aspect ratio and even dimensions
        val height = inputFormat.getInteger(MediaFormat.KEY_HEIGHT)
        val width = inputFormat.getInteger(MediaFormat.KEY_WIDTH)
        val maxWidth = 720F
        val scaledHeight = height * maxWidth / width
        inputFormat.setInteger(MediaFormat.KEY_WIDTH, maxWidth.toInt().checkDivisible2())
        inputFormat.setInteger(MediaFormat.KEY_HEIGHT, scaledHeight.toInt().checkDivisible2())
        codec.configure(inputFormat, surface, null, 0)
        codec.start()
        return codec
    }

    /**
     * Rounds an odd value up to the next even one: 405 becomes 406, and 406 stays 406.
     */
    private fun Int.checkDivisible2() : Int {
        return if (this % 2 == 0) this else this + 1
    }

    /**
     * Like creatDecodeVideoTab, but the source width and height are kept unchanged.
     */
    private fun creatDecodeVideo(
        inputFormat: MediaFormat,
        surface: Surface
    ): MediaCodec {
        videoDecodeHandleThread = HandlerThread("DecoderThread")
        videoDecodeHandleThread!!.start()
        videoDecodeHandler = CallbackHandler(videoDecodeHandleThread!!.looper)
        videoDecodeHandler!!.creat(false, MediaCodecHelper.getMimeTypeFor(inputFormat), callbackDecodeVideo!!)
        val codec = videoDecodeHandler!!.codec!!
        codec.configure(inputFormat, surface, null, 0)
        codec.start()
        return codec
    }

    /**
     * setCallback must come before configure for asynchronous mode, and createInputSurface must be
     * called after configure and before start.
     */
    private fun creatEncodeVideo(
        codecInfo: MediaCodecInfo,
        format: MediaFormat,
        surfaceRefrence: AtomicReference<Surface>
    ): MediaCodec {
        val codec = MediaCodec.createByCodecName(codecInfo.name)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            codec.setCallback(callbackEncodeVideo)
        }
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        surfaceRefrence.set(codec.createInputSurface())
        codec.start()
        return codec
    }

    /**
     * No output surface is given, so decoded PCM comes back in byte buffers that tryEncodeAudio
     * copies into the encoder.
     */
    private fun creatDecodeAudio(format: MediaFormat): MediaCodec {
        val codec = MediaCodec.createDecoderByType(MediaCodecHelper.getMimeTypeFor(format))
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            codec.setCallback(callbackDecodeAudio)
        }
        codec.configure(format, null, null, 0)
        codec.start()
        return codec
    }

    private fun creatEncodeAudio(codecInfo: MediaCodecInfo, format: MediaFormat): MediaCodec {
        val codec = MediaCodec.createByCodecName(codecInfo.name)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            codec.setCallback(callbackEncodeAudio)
        }
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        codec.start()
        return codec
    }

    /**
     * The four callbacks are properties initialised at construction, so they exist before any
     * codec is created. They are null below Lollipop.
     */
    private val callbackDecodeVideo: MediaCodec.Callback? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
        ) {
            object : MediaCodec.Callback() {
                override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
                    val inputBuffer: ByteBuffer? = codec.getInputBuffer(index)
                    // After one sample has been queued, the loop breaks. A failed read (negative
                    // size) skips ahead to the next sample; with none left, this empty buffer
                    // carries end of stream.
                    while (!videoExtractorDone) {
                        // Writes the current sample into the codec's input buffer at offset 0. The
                        // size is negative when no sample is left.
                        val size: Int = videoExtractor!!.readSampleData(inputBuffer!!, 0)
                        val presentationTime: Long = videoExtractor!!.sampleTime

                        if (size >= 0) {
                            codec.queueInputBuffer(
                                index, 0, size, presentationTime, videoExtractor!!.sampleFlags
                            )
                        }

                        // End of stream requires both a failed advance and a failed read. For the
                        // last sample, size is at least 0, so it is queued and the loop breaks
                        // even though advance returns false. The next callback then reads -1, and
                        // this empty buffer carries the end-of-stream flag.
                        videoExtractorDone = !videoExtractor!!.advance() && size < 0
                        if (videoExtractorDone) {
                            codec.queueInputBuffer(
                                index,
                                0,
                                0,
                                0,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM
                            )
                        }
                        videoExtractorFrameCount++

                        if (size >= 0) {
                            break
                        }
                    }
                }

                override fun onOutputBufferAvailable(
                    codec: MediaCodec,
                    index: Int,
                    info: MediaCodec.BufferInfo
                ) {
                    // Codec config buffers carry no picture and are returned without rendering.
                    if ((info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0)) {
                        codec.releaseOutputBuffer(index, false)
                    } else {
                        // An empty buffer, such as one that only carries end of stream, is
                        // released without being drawn.
                        val doRender = info.size != 0
                        // Rendering sends the frame to outputSurface's Surface, and awaitNewImage
                        // then waits for that frame before it is drawn.
                        codec.releaseOutputBuffer(index, doRender)
                        if (doRender) {
                            // The EGL context is made current on this callback thread for the draw
                            // and released right after the swap, so it is never left bound here
                            // between frames.
                            inputSurface!!.makeCurrent()
                            outputSurface!!.awaitNewImage()
                            time = info.presentationTimeUs / 1e6.toFloat()
                            outputSurface!!.drawImage(
                                orientation,
                                isFlipVertical,
                                isFlipHorizontal
                            )

                            // Converts microseconds to nanoseconds: 33,333 µs becomes 33,333,000
                            // ns.
                            inputSurface!!.setPresentationTime(info.presentationTimeUs * 1000)
                            inputSurface!!.swapBuffers()
                            inputSurface!!.releaseEGLContext()
                        }

                        // The encoder reads from a surface, so end of input is signalled here. Its
                        // resulting end-of-stream output then sets videoEncodeDone in muxVideo.
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                            videoDecodeDone = true
                            videoEncode!!.signalEndOfInputStream()
                        }

                        videoDecodeFrameCount++
                    }
                }

                override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
                    decodeVideoOuputFormat = codec.outputFormat
                }

                override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
                    onCodecError()
                }
            }
        } else null

    private val callbackEncodeVideo: MediaCodec.Callback? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            object : MediaCodec.Callback() {
                /**
                 * Frames reach this encoder through its input surface via swapBuffers, so no input
                 * buffers are filled here.
                 */
                override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
                    //Nothing to do here
                }

                override fun onOutputBufferAvailable(
                    codec: MediaCodec,
                    index: Int,
                    info: MediaCodec.BufferInfo
                ) {
                    muxVideo(index, info)
                }

                override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
                    encodeVideoOuputFormat = codec.outputFormat
                    // Starts the muxer only if the audio format is also known or there is no
                    // audio; otherwise the encoded buffers keep queueing.
                    setupMuxer()
                }

                override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
                    onCodecError()
                }
            }
        } else null


    private val callbackDecodeAudio: MediaCodec.Callback? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            object : MediaCodec.Callback() {
                override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
                    // Uses the extension below, so both API levels give a ByteBuffer.
                    val inputBuffer = codec.inputBuffers(index)
                    // As for video: end of stream goes into a buffer that holds no sample.
                    while (!audioExtractorDone) {
                        val size = audioExtractor!!.readSampleData(inputBuffer, 0)
                        val presentationTime = audioExtractor!!.sampleTime

                        if (size >= 0) {
                            codec.queueInputBuffer(
                                index,
                                0, size,
                                presentationTime,
                                audioExtractor!!.sampleFlags
                            )
                        }

                        // The same end-of-stream rule as for video: the last valid sample is
                        // queued first, and the empty buffer after it carries the flag.
                        audioExtractorDone = !audioExtractor!!.advance() && size < 0
                        if (audioExtractorDone) {
                            codec.queueInputBuffer(
                                index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM
                            )
                        }

                        audioExtractorFrameCount++

                        if (size >= 0) {
                            break
                        }
                    }
                }

                override fun onOutputBufferAvailable(
                    codec: MediaCodec,
                    index: Int,
                    info: MediaCodec.BufferInfo
                ) {
                    // Config buffers are dropped. Every other decoded buffer is queued and left
                    // unreleased until tryEncodeAudio copies it into an encoder input.
                    if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                        codec.releaseOutputBuffer(index, false)
                    } else {
                        pendingAudioDecoderOutputBufferIndices?.add(index)
                        pendingAudioDecoderOutputBufferInfos?.add(info)
                        audioDecodeFrameCount++
                        tryEncodeAudio()
                    }
                }

                override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
                    decodeAudioOuputFormat = codec.outputFormat
                }

                override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
                    onCodecError()
                }
            }
        } else null

    private val callbackEncodeAudio: MediaCodec.Callback? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            object : MediaCodec.Callback() {
                override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
                    // The index is held until a decoded buffer is available to fill it.
                    pendingAudioEncoderInputBufferIndices?.add(index)
                    tryEncodeAudio()
                }

                override fun onOutputBufferAvailable(
                    codec: MediaCodec,
                    index: Int,
                    info: MediaCodec.BufferInfo
                ) {
                    muxAudio(index, info)
                }

                override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
                    encodeAudioOuputFormat = codec.outputFormat
                    setupMuxer()
                }

                override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
                    onCodecError()
                }
            }
        } else null

    /**
     * Called from both encoders' format callbacks. With audio and video present, the first format
     * to arrive finds the other still null and does nothing. The second adds the video track, then
     * the audio track, and starts the muxer. isMuxing keeps a later format change from starting it
     * twice.
     */
    private fun setupMuxer() {
        if ((!isMuxing
                    && (!hasVideo || encodeVideoOuputFormat != null)
                    && (!hasAudio || encodeAudioOuputFormat != null))
        ) {
            if (hasVideo) {
                outputVideoTrack = muxer!!.addTrack(encodeVideoOuputFormat!!)
            }
            if (hasAudio) {
                outputAudioTrack = muxer!!.addTrack(encodeAudioOuputFormat!!)
            }
            if (muxer != null) {
                muxer!!.start()
            }
            isMuxing = true

            // Pending indices and infos are polled in step, so each info is written with the
            // buffer it came with. Video is flushed before audio.
            var info = pendingVideoEncoderOutputBufferInfos?.poll()
            while (info != null) {
                val index = pendingVideoEncoderOutputBufferIndices!!.poll()!!
                muxVideo(index, info)
                info = pendingVideoEncoderOutputBufferInfos?.poll()
            }

            var audioInfo = pendingAudioEncoderOutputBufferInfos?.poll()
            while (audioInfo != null) {
                val index = pendingAudioEncoderOutputBufferIndices!!.poll()!!
                muxAudio(index, audioInfo)
                audioInfo = pendingAudioEncoderOutputBufferInfos?.poll()
            }
        }
    }

    /**
     * Encoder buffers stay held by the muxer side, unreleased, until the muxer has started,
     * because writing needs a track number.
     */
    private fun muxVideo(index: Int, info: MediaCodec.BufferInfo) {
        if (!isMuxing) {
            pendingVideoEncoderOutputBufferIndices?.add(index)
            pendingVideoEncoderOutputBufferInfos?.add(info)
            return
        }
        val encoderOutputBuffer = videoEncode?.outputBuffers(index)

        if ((info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0)) {
            videoEncode?.releaseOutputBuffer(index, false)
        } else {

            // Empty buffers, such as a bare end-of-stream marker, are released without writing.
            if (info.size != 0 && encoderOutputBuffer != null) {
                muxer?.writeSampleData(outputVideoTrack, encoderOutputBuffer, info)
            }
            videoEncode?.releaseOutputBuffer(index, false)
            videoEncodeFrameCount++
            listener.onProgress(videoEncodeFrameCount)
            Log.e("DEBUG", videoEncodeFrameCount.toString())

            // The end-of-stream flag is set under lock, and notifyAll wakes awaitEncode so it can
            // re-check its condition.
            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                synchronized(lock) {
                    videoEncodeDone = true
                    lock.notifyAll()
                }
            }
        }
    }

    /**
     * Mirrors muxVideo for the audio encoder, but reports no progress.
     */
    private fun muxAudio(index: Int, info: MediaCodec.BufferInfo) {
        if (!isMuxing) {
            pendingAudioEncoderOutputBufferIndices?.add(index)
            pendingAudioEncoderOutputBufferInfos?.add(info)
            return
        }
        val encoderOutputBuffer: ByteBuffer = audioEncode!!.outputBuffers(index)

        if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
            audioEncode?.releaseOutputBuffer(index, false)
        } else {

            if (info.size != 0 && outputAudioTrack != -1) {
                muxer?.writeSampleData(outputAudioTrack, encoderOutputBuffer, info)
            }
            audioEncode?.releaseOutputBuffer(index, false)
            audioEncodeFrameCount++

            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                synchronized(lock) {
                    audioEncodeDone = true
                    lock.notifyAll()
                }
            }
        }
    }

    /**
     * Moves at most one decoded buffer per call. It runs after every decoded buffer and every
     * freed encoder input, so whichever side arrives second triggers the copy. If either queue is
     * empty, it returns and waits for the next callback.
     */
    private fun tryEncodeAudio() {
        if (pendingAudioEncoderInputBufferIndices!!.size == 0) {
            return
        }
        if (pendingAudioDecoderOutputBufferIndices!!.size == 0) {
            return
        }

        val decoderIndex = pendingAudioDecoderOutputBufferIndices!!.poll()!!
        val encoderIndex = pendingAudioEncoderInputBufferIndices!!.poll()!!
        val info = pendingAudioDecoderOutputBufferInfos!!.poll()!!
        val encoderInputBuffer = audioEncode!!.inputBuffers(encoderIndex)
        val size = info.size
        val presentationTime = info.presentationTimeUs

        if (size >= 0) {
            // The position and limit frame exactly the decoded bytes. For offset 0 and size 4096,
            // put copies 4096 bytes to the start of the encoder input.
            val decoderOutputBuffer = audioDecode!!.outputBuffers(decoderIndex)
                .position(info.offset) as ByteBuffer
            decoderOutputBuffer.limit(info.offset + size)
            encoderInputBuffer.position(0)
            encoderInputBuffer.put(decoderOutputBuffer)
            // The decoder's flags are passed on, so its end-of-stream flag reaches the encoder,
            // which later emits the end-of-stream buffer that muxAudio waits for.
            audioEncode?.queueInputBuffer(
                encoderIndex,
                0,
                size,
                presentationTime,
                info.flags
            )
            // The decoder buffer can be returned only after its bytes have been copied out.
            audioDecode?.releaseOutputBuffer(decoderIndex, false)

            if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0)
            ) {
                audioDecodeDone = true
            }
        }
    }

    /**
     * Called from any codec's onError. Waking the waiter lets extractDecodeEditEncodeMux release
     * everything and return false.
     */
    private fun onCodecError() {
        synchronized(lock) {
            codecError = true
            lock.notifyAll()
        }
    }

    /**
     * Blocks the calling thread until every present stream's encoder has reached end of stream, or
     * a codec has failed. An interrupt is ignored and the condition is checked again.
     */
    private fun awaitEncode() {
        synchronized(lock) {
            // With only video present, the wait ends as soon as videoEncodeDone is set; with both,
            // it needs both done flags, unless codecError ends it first.
            while (!codecError && (hasVideo && !videoEncodeDone || hasAudio && !audioEncodeDone)) {
                try {
                    lock.wait()
                } catch (e: InterruptedException) {

                }
            }
        }
    }

    /**
     * Walks the codec list in order, skips decoders, and returns the first encoder with a
     * case-insensitive MIME match; it returns null if none matches.
     */
    private fun selectCodec(mimeType: String): MediaCodecInfo? {
        val codecCount = MediaCodecList.getCodecCount()
        for (i in 0 until codecCount) {
            val codecInfo: MediaCodecInfo = MediaCodecList.getCodecInfoAt(i)
            if (!codecInfo.isEncoder) {
                continue
            }
            for (type in codecInfo.supportedTypes) {
                if (type.equals(mimeType, true)) {
                    return codecInfo
                }
            }
        }
        return null
    }

    /**
     * Creates a codec on this handler's looper thread while the calling thread waits. Its lock is
     * its own and separate from the outer class's lock.
     */
    inner class CallbackHandler(looper: Looper) : Handler(looper) {
        private var setDone = false
        private var isEncode = true
        private val lock = Object()
        private var mimeType: String? = null
        var codec: MediaCodec? = null
        override fun handleMessage(msg: Message) {
            // Runs on the handler thread, so the codec is created there and not on the thread that
            // called creat.
            codec = if (isEncode) {
                MediaCodec.createEncoderByType(mimeType!!)
            } else {
                MediaCodec.createDecoderByType(mimeType!!)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                codec?.setCallback(callback)
            }
            synchronized(lock) {
                setDone = true
                lock.notifyAll()
            }
        }

        private var callback: MediaCodec.Callback? = null
        @Throws(InterruptedException::class)
        fun creat(isEncode: Boolean, mimeType: String, callback: MediaCodec.Callback) {
            this.isEncode = isEncode
            this.mimeType = mimeType
            this.callback = callback
            // Cleared before the message is sent, so a true value from an earlier creat cannot end
            // this wait early.
            setDone = false
            sendEmptyMessage(0)
            synchronized(lock) {
                // The flag is checked before each wait, so the wait also ends correctly if
                // handleMessage has already finished before the lock is taken here.
                while (!setDone) {
                    lock.wait()
                }
            }
        }
    }

    /**
     * From Lollipop on, the single buffer is fetched by index. On older levels,
     * outputBuffers[index] resolves to MediaCodec's own getOutputBuffers array, because a member
     * always wins over an extension of the same name.
     */
    private fun MediaCodec.outputBuffers(index: Int): ByteBuffer {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getOutputBuffer(index)!!
        } else {
            outputBuffers[index]
        }
    }

    /**
     * The same API split as outputBuffers, for the input side.
     */
    private fun MediaCodec.inputBuffers(index: Int): ByteBuffer {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getInputBuffer(index)!!
        } else {
            inputBuffers[index]
        }
    }

}
