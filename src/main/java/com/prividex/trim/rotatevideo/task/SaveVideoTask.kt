/*
 * Writes the part of a video between start and end milliseconds to an MPEG-4 file by copying
 * compressed samples without re-encoding, and passes the rotation to the muxer as an orientation
 * hint. doInBackground counts the source frames and then picks a path by API level. From API 25,
 * muxing copies video and then audio. Older devices first gather sorted video timestamps with
 * getTimeUS, then trimVideoWithUntidy copies all tracks interleaved and restamps video from that
 * set. Progress is published as percentages of the frame count, and onPostExecute hands the
 * returned path, or null, to the listener.
 */
package com.prividex.trim.rotatevideo.task

import android.annotation.SuppressLint
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.AsyncTask
import android.os.Build

import com.prividex.trim.rotatevideo.utils.Utils
import com.prividex.trim.rotatevideo.utils.glrendermuxer.MediaCodecHelper

import java.io.IOException
import java.nio.ByteBuffer
import java.util.HashMap
import java.util.TreeSet

/**
 * start and end are in milliseconds; listener callbacks arrive on the main thread through
 * onProgressUpdate and onPostExecute.
 */
class SaveVideoTask(private val pathout: String, private val start: Int, private val end: Int, private val listener: SaveVideoListener) : AsyncTask<String, Int, String?>() {

    /**
     * Frame count of the whole source, set first in doInBackground; it is the denominator of every
     * progress percentage.
     */
    private var totalFrame = 0

    /**
     * params[0] is the source path and params[1] the rotation in degrees as a decimal string;
     * toInt throws NumberFormatException if that string is not a number.
     */
    override fun doInBackground(vararg params: String): String? {
        totalFrame = Utils.getFrameCountVideo(params[0])

        // N_MR1 is API 25; below it the two-pass path runs, and the timestamp set must be built
        // before trimming starts.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            muxing(params[0], pathout, start, end, params[1].toInt())
        } else {
            val timeUs = getTimeUS(params[0], start, end)
            trimVideoWithUntidy(params[0], pathout, timeUs, start, end, params[1].toInt())
        }
    }

    /**
     * Runs on the main thread for each publishProgress call; a null value is dropped instead of
     * forwarded.
     */
    override fun onProgressUpdate(vararg values: Int?) {
        val process = values[0]
        if (process != null) {
            listener.onProgress(process)
        }
    }

    /**
     * A non-null path goes to onDone; null, which muxing returns on any exception, goes to
     * onError. onFail is not called anywhere in this class.
     */
    override fun onPostExecute(result: String?) {
        result?.let { listener.onDone(it) } ?: listener.onError()

        cancel(true)
    }

    /**
     * Copies video and then audio samples between start and end without re-encoding. Exceptions
     * are caught and printed, and null is returned for them.
     */
    private fun muxing(path: String, pathout: String, start: Int, end: Int, orientationHint: Int): String? {

        try {
            // Two extractors read the same file so the video and audio tracks can each be walked
            // on their own, one after the other.
            val videoExtractor = MediaExtractor()
            videoExtractor.setDataSource(path)

            val audioExtractor = MediaExtractor()
            audioExtractor.setDataSource(path)

            val muxer = MediaMuxer(pathout, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)

            //VIDEO

            val videoFormat = videoExtractor.getTrackFormat(MediaCodecHelper.getAndSelectVideoTrackIndex(videoExtractor))
            // Tracks must be added before muxer.start(); the returned muxer index, not the
            // extractor's, is what writeSampleData takes.
            val muxerVideoTrackIndex = muxer.addTrack(videoFormat)

            //AUDIO: a video without sound has no audio track to add
            val audioTrackIndex = MediaCodecHelper.getAndSelectAudioTrackIndex(audioExtractor)

            // -1 means no audio track was added, and it makes the audio loop below skip entirely.
            val muxerAudioTrackIndex = if (audioTrackIndex < 0) -1 else muxer.addTrack(audioExtractor.getTrackFormat(audioTrackIndex))
            val inputBuffer = ByteBuffer.allocate(1024 * 1024)
            val audioInputBuffer = ByteBuffer.allocate(1024 * 1024)
            val bufferInfo = MediaCodec.BufferInfo()
            val audioBufferInfo = MediaCodec.BufferInfo()

            // The hint must be set before start(); the modulo wraps it, so 450 becomes 90.
            if (orientationHint != 0) {
                muxer.setOrientationHint(orientationHint % 360)
            }

            //seek
            val startSeekUs = start * 1000L
            val endSeekUs = end * 1000L

            // Both extractors jump to the sync sample closest to start, which may lie before or
            // after it; start and end are turned into microseconds, e.g. 1500 ms becomes
            // 1,500,000.
            videoExtractor.seekTo(startSeekUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
            audioExtractor.seekTo(startSeekUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC)

            muxer.start()

            var noVideo = false
            var count = 0

            // Copies video samples until the extractor runs out or a sample's time passes
            // endSeekUs; the first sample past the end is not written.
            while (!noVideo) {

                bufferInfo.offset = 100
                bufferInfo.size = videoExtractor.readSampleData(inputBuffer, 100)

                if (bufferInfo.size < 0 || audioBufferInfo.size < 0) {

                    bufferInfo.size = 0

                    noVideo = true

                } else {
                    if (videoExtractor.sampleTime > endSeekUs) {
                        noVideo = true
                    } else {
                        // Time and flags, such as the sync-frame marker, are copied unchanged from
                        // the source sample.
                        bufferInfo.presentationTimeUs = videoExtractor.sampleTime
                        bufferInfo.flags = videoExtractor.sampleFlags

                        muxer.writeSampleData(muxerVideoTrackIndex, inputBuffer, bufferInfo)
                        videoExtractor.advance()

                        // count feeds the percentage: 30 frames of a 120-frame source publishes
                        // 25. totalFrame covers the whole source, so a short trimmed span stops
                        // well below 100.
                        count++

                        publishProgress(((count.toFloat() / totalFrame) * 100).toInt())
                    }
                }
            }

            // Audio is written only after all video, so the muxer gets the two tracks one after
            // the other, not interleaved.
            var noAudio = muxerAudioTrackIndex < 0

            while (!noAudio) {

                audioBufferInfo.offset = 100
                audioBufferInfo.size = audioExtractor.readSampleData(audioInputBuffer, 100)

                if (bufferInfo.size < 0 || audioBufferInfo.size < 0) {

                    audioBufferInfo.size = 0
                    noAudio = true

                } else {
                    if (audioExtractor.sampleTime > endSeekUs) {
                        noAudio = true
                    } else {
                        audioBufferInfo.presentationTimeUs = audioExtractor.sampleTime
                        audioBufferInfo.flags = audioExtractor.sampleFlags

                        muxer.writeSampleData(muxerAudioTrackIndex, audioInputBuffer, audioBufferInfo)

                        audioExtractor.advance()
                    }
                }
            }

            videoExtractor.release()
            audioExtractor.release()

            // stop finalizes the MP4 so it is playable, and it must come before release.
            muxer.stop()
            muxer.release()

        } catch (e: IOException) {
            e.printStackTrace()
            return null
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

        return pathout

    }

    /**
     * Returns the sorted, duplicate-free presentation times, in microseconds, of video samples
     * from the sync sample closest to startMs through endMs. An endMs of zero or less reads to the
     * end of the stream. trimVideoWithUntidy draws from this set to restamp video in ascending
     * order.
     */
    private fun getTimeUS(input: String, startMs: Int, endMs: Int): TreeSet<Long> {
        val set = TreeSet<Long>()

        val extractor = MediaExtractor()
        extractor.setDataSource(input)


        val videoTrack = MediaCodecHelper.getAndSelectVideoTrackIndex(extractor)


        val videoForm = extractor.getTrackFormat(videoTrack)


        var videoMax = -1
        // KEY_MAX_INPUT_SIZE gives the largest sample size; when it is absent or negative the
        // buffer falls back to 8192 bytes.
        if (videoForm.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
            videoMax = videoForm.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
            if (videoMax <= -1) {
                videoMax = -1
            }
        }
        // use max video size
        val sourceBufSize = if (videoMax < 0) 8192 else videoMax
        extractor.seekTo(startMs * 1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
        val buf = ByteBuffer.allocate(sourceBufSize)
        val bufferInfo = MediaCodec.BufferInfo()

        while (true) {
            bufferInfo.offset = 0
            bufferInfo.size = extractor.readSampleData(buf, bufferInfo.offset)
            if (bufferInfo.size < 0) {
                // end of stream
                bufferInfo.size = 0
                break
            }
            val presentationTimeUs = extractor.sampleTime
            if (endMs > 0 && presentationTimeUs > endMs * 1000L) {
                // end of cut video
                break
            }
            bufferInfo.flags = extractor.sampleFlags
            val trackIndex = extractor.sampleTrackIndex

            // Only samples whose track matches the index from MediaCodecHelper are recorded.
            if (trackIndex == videoTrack) {
                set.add(presentationTimeUs)
            }

            extractor.advance()
        }

        extractor.release()

        return set
    }

    /**
     * Copies every audio and video track from the sync sample closest to startMs up to endMs in
     * one interleaved pass, in the order the extractor returns samples. Each video sample gets the
     * next smallest time from timeUSVideo, so the n-th video sample carries the n-th time
     * getTimeUS collected over the same range. The lint suppression covers the HashMap of track
     * indices.
     */
    @SuppressLint("UseSparseArrays")

    private fun trimVideoWithUntidy(pathin: String, pathout: String, timeUSVideo: TreeSet<Long>, startMs: Int, endMs: Int, rotation: Int): String {
        // Set up MediaExtractor to read from the source.
        val extractor = MediaExtractor()
        extractor.setDataSource(pathin)
        val trackCount = extractor.trackCount

        // Set up MediaMuxer for the destination.
        val muxer = MediaMuxer(
            pathout,
            MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4
        )
        // Set up the tracks.
        val indexMap = HashMap<Int, Int>(trackCount)
        var maxInputSize = -1
        var videoTrack = -1
        // Tracks that are neither audio nor video stay unselected, so the extractor never returns
        // their samples and indexMap needs no entry for them.
        for (i in 0 until trackCount) {
            val format = extractor.getTrackFormat(i)
            var selectCurrentTrack = false
            val mime = format.getString(MediaFormat.KEY_MIME)
            if (mime!!.startsWith("audio/")) {

                // Duration is the span length, e.g. 2000 to 5000 ms gives 3,000,000 µs.
                format.setLong(MediaFormat.KEY_DURATION, (endMs - startMs) * 1000L)
                selectCurrentTrack = true
            }
            if (mime.startsWith("video/")) {

                format.setLong(MediaFormat.KEY_DURATION, (endMs - startMs) * 1000L)
                selectCurrentTrack = true
            }
            if (selectCurrentTrack) {
                extractor.selectTrack(i)
                val dstIndex = muxer.addTrack(format)
                // Maps each extractor track index to its muxer track index for writeSampleData.
                indexMap[i] = dstIndex
                if (mime.startsWith("video/")) {
                    // If there are several video tracks, the last one found is the one restamped.
                    videoTrack = i
                }

                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    val newSize = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
                    // Keeps the largest KEY_MAX_INPUT_SIZE over the selected tracks so one buffer
                    // can hold a sample from any of them.
                    maxInputSize = if (newSize > maxInputSize) newSize else maxInputSize
                }
            }
        }
        // use max input size
        val bufferSize = if (maxInputSize < 0) 8192 else maxInputSize
        // rotation
        if (rotation != 0) {
            muxer.setOrientationHint(rotation % 360)
        }
        // This is the same sync seek getTimeUS makes, so both passes see the same video samples;
        // it comes after the tracks are selected.
        extractor.seekTo(startMs * 1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
        val buf = ByteBuffer.allocate(bufferSize)
        val bufferInfo = MediaCodec.BufferInfo()
        muxer.start()
        var countNumberFrame = 0
        while (true) {
            bufferInfo.offset = 0
            bufferInfo.size = extractor.readSampleData(buf, bufferInfo.offset)
            if (bufferInfo.size < 0) {
                // end of stream
                bufferInfo.size = 0
                break
            }
            val presentationTimeUs = extractor.sampleTime
            if (endMs > 0 && presentationTimeUs > endMs * 1000L) {
                // end of cut video
                break
            }
            bufferInfo.flags = extractor.sampleFlags
            val trackIndex = extractor.sampleTrackIndex
            if (trackIndex == videoTrack) {
                // pollFirst removes and returns the smallest time left, so the video timestamps
                // written always increase.
                bufferInfo.presentationTimeUs = timeUSVideo.pollFirst()
                countNumberFrame++

                publishProgress(((countNumberFrame.toFloat() / totalFrame) * 100).toInt())
            } else {
                // Audio samples keep their own timestamps.
                bufferInfo.presentationTimeUs = presentationTimeUs
            }
            muxer.writeSampleData(indexMap[trackIndex]!!, buf, bufferInfo)
            extractor.advance()
        }
        muxer.stop()
        muxer.release()
        extractor.release()
        return pathout
    }
}
