/*
 * Passes every VideoDataSource call to one VideoLocalDataSource, so its rule that each new request
 * cancels the previous work holds here too.
 */
package com.prividex.trim.rotatevideo.data

import android.content.Context

import com.prividex.trim.rotatevideo.data.local.VideoLocalDataSource
import com.prividex.trim.rotatevideo.data.model.Video

class VideoRepository : VideoDataSource {
    /**
     * Nullable but never set to null in this class, so each call reaches this one instance.
     */
    private var local: VideoLocalDataSource? = VideoLocalDataSource()
    override fun getVideos(context: Context, callback: CallBack<Video>) {
        local?.getVideos(context, callback)
    }

    override fun getCollections(callback: CallBack<Video>) {
        local?.getCollections(callback)
    }

    override fun getThumbs(videos: MutableList<Video>, callback: CallBack<Video>) {
        local?.getThumbs(videos, callback)
    }

    override fun onCancel() {
        local?.onCancel()
    }

}
