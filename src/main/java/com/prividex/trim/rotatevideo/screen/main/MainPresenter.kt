/*
 * Loads videos and collections from a VideoRepository and drives the view. Each load reports its
 * list and then starts a second pass for thumbnails. Thumbnails arrive one index at a time and go
 * to the collections or videos view according to a flag. The finished list is shown again when the
 * pass ends. onStop cancels the repository's work.
 */
package com.prividex.trim.rotatevideo.screen.main

import android.content.Context
import android.graphics.Bitmap
import com.prividex.trim.rotatevideo.data.CallBack
import com.prividex.trim.rotatevideo.data.VideoRepository
import com.prividex.trim.rotatevideo.data.model.Video

class MainPresenter(private val view: MainContract.View) : MainContract.MainPresenter {
    private var videoRepository: VideoRepository = VideoRepository()
    override fun getVideos(context: Context) {
        view.showDialog()
        // A null list means there are no videos, so a message is shown. This callback's
        // updateThumb is empty because thumbnails come only from getThumbs.
        videoRepository.getVideos(context, object : CallBack<Video> {
            override fun onGetDataDone(data: MutableList<Video>?) {
                view.hiddenDialog()
                if (data != null) {
                    view.showVideos(data)
                    getThumbs(data, false)
                } else
                    view.showMessageVideoGaleryEmpty()
            }

            override fun updateThumb(index: Int, thumb: Bitmap) {

            }
        })
    }

    override fun getCollections() {
        view.showDialog()
        videoRepository.getCollections(object : CallBack<Video> {
            override fun onGetDataDone(data: MutableList<Video>?) {
                view.hiddenDialog()
                // When there are no collections, the view shows the create-new screen instead.
                if (data == null)
                    view.showCreateNew()
                else {
                    view.showCollections(data)
                    getThumbs(data, true)
                }
            }

            override fun updateThumb(index: Int, thumb: Bitmap) {

            }
        })
    }



    /**
     * isCollection chooses the target for both the per-index updates and the final list. For
     * example, with true, the bitmap for index 2 goes to updateThumbCollections(2, bitmap). A null
     * final list leads to create-new even for videos.
     */
    private fun getThumbs(data: MutableList<Video>, isCollection: Boolean) {
        videoRepository.getThumbs(data, object : CallBack<Video> {
            override fun onGetDataDone(data: MutableList<Video>?) {
                if (data == null)
                    view.showCreateNew()
                else {
                    if (isCollection)
                        view.showCollections(data)
                    else
                        view.showVideos(data)
                }
            }

            override fun updateThumb(index: Int, thumb: Bitmap) {
                if (isCollection)
                    view.updateThumbCollections(index, thumb)
                else
                    view.updateThumbVideos(index, thumb)
            }
        })
    }

    override fun onStop() {
        videoRepository.onCancel()
    }
}
