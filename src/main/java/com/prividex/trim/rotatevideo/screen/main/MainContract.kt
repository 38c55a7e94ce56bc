/*
 * Defines the calls between the main screen and its presenter. The presenter asks for data; the
 * view receives lists, single thumbnails by index, empty-state signals and navigation actions.
 */
package com.prividex.trim.rotatevideo.screen.main

import android.content.Context
import android.graphics.Bitmap
import com.prividex.trim.rotatevideo.data.model.Video
import com.prividex.trim.rotatevideo.screen.BasePresenter

interface MainContract{
    interface View{
        fun showCollections(data: MutableList<Video>)
        fun showVideos(data: MutableList<Video>?)
        fun updateThumbCollections(index: Int, thumb: Bitmap)
        fun updateThumbVideos(index: Int, thumb: Bitmap)
        fun showMessageVideoGaleryEmpty()
        fun showCreateNew()
        fun showDialog()
        fun hiddenDialog()
        fun actionShowVideos()
        fun playVideoIntent(path: String)
        fun actionLauncherEditActivity(path: String)
    }

    /**
     * Extends BasePresenter, whose onStop the activity calls in onDestroy and before opening the
     * editor.
     */
    interface MainPresenter: BasePresenter {
        fun getVideos(context: Context)
        fun getCollections()
    }
}
