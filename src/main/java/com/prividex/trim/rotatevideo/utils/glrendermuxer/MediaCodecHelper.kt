/*
 * Finds a track in a MediaExtractor by the prefix of its MIME type and selects the first match.
 * The transcode runs the video and the audio lookups on two separate extractors, so each extractor
 * reads samples of one kind only.
 */
package com.prividex.trim.rotatevideo.utils.glrendermuxer

import android.media.MediaExtractor
import android.media.MediaFormat

object MediaCodecHelper {
    fun getMimeTypeFor(format: MediaFormat): String {
        return format.getString(MediaFormat.KEY_MIME)
    }

    private fun isVideoFormat(format: MediaFormat): Boolean {
        return getMimeTypeFor(format).startsWith("video/")
    }

    private fun isAudioFormat(format: MediaFormat): Boolean {
        return getMimeTypeFor(format).startsWith("audio/")
    }


    /**
     * Selecting the track makes readSampleData return only its samples. Returns -1 when there is
     * no video track.
     */
    fun getAndSelectVideoTrackIndex(extractor: MediaExtractor): Int {
        for (index in 0 until extractor.trackCount) {
            if (isVideoFormat(extractor.getTrackFormat(index))) {
                extractor.selectTrack(index)
                return index
            }
        }
        return -1
    }

    /**
     * The same search for "audio/". With several audio tracks, only the first is selected, and -1
     * means there is none.
     */
    fun getAndSelectAudioTrackIndex(extractor: MediaExtractor): Int {
        for (index in 0 until extractor.trackCount) {
            if (isAudioFormat(extractor.getTrackFormat(index))) {
                extractor.selectTrack(index)
                return index
            }
        }
        return -1
    }
}
