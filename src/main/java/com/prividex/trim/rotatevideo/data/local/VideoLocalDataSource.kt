/*
 * Runs the FileProvider queries and thumbnail extraction on AsyncTasks and hands results to a
 * CallBack on the main thread. At most one loading task and one thumbnail task are held, and each
 * new request first cancels both through onCancel, so loading a list also stops thumbnail work and
 * the reverse. VideoTask picks the folder scan or the media-store query from its Boolean argument.
 * VideoThumbTask fills in thumbs, reports each as it appears, and finally returns only the videos
 * that got one.
 */
package com.prividex.trim.rotatevideo.data.local

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.AsyncTask

import com.prividex.trim.rotatevideo.data.CallBack
import com.prividex.trim.rotatevideo.data.VideoDataSource
import com.prividex.trim.rotatevideo.data.model.Video
import com.prividex.trim.rotatevideo.utils.scale

class VideoLocalDataSource : VideoDataSource {
    private var videoTask: VideoTask? = null
    private var thumbTask: VideoThumbTask? = null

    override fun getVideos(context: Context, callback: CallBack<Video>) {
        onCancel()
        videoTask = VideoTask(callback, context)
        // False selects FileProvider.getVideos in VideoTask, which needs the context passed above.
        videoTask?.execute(false)
    }

    override fun getCollections(callback: CallBack<Video>) {
        onCancel()
        videoTask = VideoTask(callback)
        // True selects the folder scan, which needs no Context.
        videoTask?.execute(true)
    }

    override fun getThumbs(videos: MutableList<Video>, callback: CallBack<Video>) {
        onCancel()
        thumbTask = VideoThumbTask(callback)
        thumbTask?.execute(videos)

    }

    /**
     * A cancelled AsyncTask sends its result to onCancelled instead of onPostExecute, so the
     * callback receives nothing from the dropped task.
     */
    override fun onCancel() {
        videoTask?.cancel(true)
        thumbTask?.cancel(true)
        videoTask = null
        thumbTask = null
    }

    inner class VideoTask(private val listener: CallBack<Video>, private val context: Context? = null) :
        AsyncTask<Boolean, Void, MutableList<Video>?>() {
        override fun doInBackground(vararg params: Boolean?): MutableList<Video>? {
            // A null parameter counts as false.
            return if (params[0] ?: false) {
                FileProvider.getCollections()
            } else {
                // Context is null only when built by getCollections, which passes true, so this
                // branch always has one.
                FileProvider.getVideos(context!!)
            }
        }

        override fun onPostExecute(result: MutableList<Video>?) {
            listener.onGetDataDone(result)
        }
    }

    inner class VideoThumbTask(private val callback: CallBack<Video>) :
        AsyncTask<MutableList<Video>, Pair<Int, Bitmap>, MutableList<Video>?>() {
        override fun doInBackground(vararg params: MutableList<Video>?): MutableList<Video>? {
            val list = params[0]
            // Thumbs are written into the caller's Video objects in place, so those items change
            // too.
            getThumbVideos(list!!)
            return updateList(list)
        }

        override fun onProgressUpdate(vararg values: Pair<Int, Bitmap>?) {
            callback.updateThumb(values[0]!!.first, values[0]!!.second)
        }

        override fun onPostExecute(result: MutableList<Video>?) {
            callback.onGetDataDone(result)
            cancel(true)
        }

        fun getThumbVideos(arr: MutableList<Video>): MutableList<Video>? {
            for ((index, video) in arr.withIndex()) {
                val mediaMetadataRetriever = MediaMetadataRetriever()
                // A file that cannot be read, or is gone, gets no thumbnail.
                try {
                    mediaMetadataRetriever.setDataSource(video.path)
                    // Takes the frame at mid-clip: duration is milliseconds and getFrameAtTime
                    // wants microseconds, e.g. 10000 ms gives 5000 * 1000 = 5,000,000.
                    val bitmap = mediaMetadataRetriever.getFrameAtTime(video.duration / 2 * 1000)
                    bitmap?.let {

                        arr[index].thumb = it.scale(200)
                    }
                } catch (e: Exception) {
                } finally {
                    mediaMetadataRetriever.release()
                }
                // Reads the item rather than this pass's bitmap, so a thumb set on an earlier run
                // is published as well.
                arr[index].thumb?.let {
                    publishProgress(Pair(index, it))
                }
                // Checked after each file so onCancel stops the loop between files; items not
                // reached keep whatever thumb they had.
                if (isCancelled) break
            }
            return arr
        }

        /**
         * Keeps only items with a thumb, e.g. three videos with one unreadable file give two; on
         * cancellation it returns what was kept so far.
         */
        fun updateList(arr: MutableList<Video>): MutableList<Video> {
            val list = arrayListOf<Video>()
            for (item in arr) {
                item.thumb?.let {
                    list.add(item)
                }
                if (isCancelled) break
            }
            return list
        }
    }
}
