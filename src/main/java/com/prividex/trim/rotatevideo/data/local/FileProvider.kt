/*
 * Builds Video lists from two sources: files in Constants.FOLDER_VIDEO probed with MediaExtractor,
 * and rows of the platform MediaStore video table. getCollections adds an entry per H.264 track
 * and sorts newest first. getVideos queries in descending modification order and keeps rows at
 * least one second long whose file still exists. Both block on file and database access;
 * VideoLocalDataSource calls them from an AsyncTask.
 */
package com.prividex.trim.rotatevideo.data.local

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.provider.MediaStore

import com.prividex.trim.rotatevideo.data.model.Video
import com.prividex.trim.rotatevideo.utils.Constants

import java.io.File
import java.util.Collections
import java.util.Comparator

object FileProvider {
    /**
     * Column positions in the projection array built by getVideos; DATE also picks the sort
     * column.
     */
    private const val ID = 0
    private const val NAME = 1
    private const val DATA = 2
    private const val DURATION = 3
    private const val SIZE = 4
    private const val DATE = 5

    fun getCollections(): MutableList<Video>? {
        val videos = arrayListOf<Video>()
        val files = File(Constants.FOLDER_VIDEO).listFiles()
        // A missing folder, where listFiles gives null, or an empty one returns null rather than
        // an empty list.
        if (files == null || files.size == 0) {
            return null
        }
        for (file in files) {
            val extractor = MediaExtractor()
            try {
                extractor.setDataSource(file.absolutePath)
                val numTracks = extractor.trackCount
                // One entry per H.264 video track found in the file
                for (index in 0 until numTracks) {
                    val format = extractor.getTrackFormat(index)
                    if (format.getString(MediaFormat.KEY_MIME) == "video/avc") {
                        // KEY_DURATION is in microseconds, so dividing by 1000 gives milliseconds,
                        // e.g. 5,000,000 becomes 5000.
                        val duration = format.getLong(MediaFormat.KEY_DURATION) / 1000
                        MediaMetadataRetriever().run { try { setDataSource(file.absolutePath) } finally { release() } }
                        // Id is 0 for folder files; size is whole kilobytes times 1000, so 2047
                        // bytes gives 1 * 1000 = 1000.
                        val video = Video(
                            0, file.name,
                            file.absolutePath,
                            duration,
                            file.lastModified(),
                            file.length() / 1024 * 1000
                        )
                        videos.add(video)
                    }
                }
            } catch (e: Exception) {
            }

            // An exception from an unreadable file skips its remaining tracks, and the extractor
            // is still released here before the next file.
            extractor.release()
        }
        // Descending by date, so the most recently modified file comes first.
        Collections.sort(videos, object : Comparator<Video> {
            override fun compare(o1: Video, o2: Video): Int {
                return o2.date.compareTo(o1.date)
            }

            override fun equals(other: Any?): Boolean {
                return false
            }

        })
        return videos
    }

    fun getVideos(context: Context): MutableList<Video> {
        val contentURI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val cursorData = arrayOf(
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.DATE_MODIFIED
        )
        // No selection filter, so every video row is read, newest first by DATE_MODIFIED.
        val cursor =
            context.contentResolver.query(contentURI, cursorData, null, null, "${cursorData[DATE]} DESC")
        val list = arrayListOf<Video>()

        // use closes the cursor once the rows are read.
        cursor?.use {
            while (it.moveToNext()) {
                val videoId = cursor.getLong(ID)
                val name = cursor.getString(NAME)
                val dataPath = cursor.getString(DATA)
                val durationLong = cursor.getLong(DURATION)
                val size = cursor.getLong(SIZE)
                // DATE_MODIFIED is in seconds; Video.date holds milliseconds, as File.lastModified
                // gives them.
                val date = cursor.getLong(DATE) * 1000
                try {
                    val video = Video(videoId, name, dataPath, durationLong, date, size)
                    // Duration is in milliseconds, so integer division drops clips under one
                    // second, e.g. 999 / 1000 = 0; rows whose file was deleted are dropped too.
                    if (durationLong / 1000 > 0 && File(dataPath).exists()) {
                        list.add(video)
                    }
                } catch (e: Exception) {
                }
            }
        }
        // A null cursor leaves this list empty.
        return list
    }
}
