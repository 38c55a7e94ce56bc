/*
 * Receives a finished, possibly null item list and per-index thumbnails as they arrive.
 */
package com.prividex.trim.rotatevideo.data

import android.graphics.Bitmap

interface CallBack<T> {
    fun onGetDataDone(data: MutableList<T>?)
    fun updateThumb(index: Int, thumb: Bitmap)
}
