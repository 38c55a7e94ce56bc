/*
 * Declares asynchronous loading of video lists and their thumbnails, with results delivered to a
 * CallBack, and cancellation of pending work.
 */
package com.prividex.trim.rotatevideo.data

import android.content.Context

import com.prividex.trim.rotatevideo.data.model.Video

interface VideoDataSource {
    fun getVideos(context: Context, callback: CallBack<Video>)
    fun getCollections(callback: CallBack<Video>)
    fun getThumbs(videos: MutableList<Video>, callback: CallBack<Video>)
    fun onCancel()
}
