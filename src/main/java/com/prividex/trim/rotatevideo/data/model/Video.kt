package com.prividex.trim.rotatevideo.data.model

import android.graphics.Bitmap

/**
 * duration is in milliseconds; thumb is filled in once the thumbnail task has made it.
 */
data class Video(
    val id: Long,
    val name: String,
    val path: String,
    val duration: Long,
    val date: Long,
    val size: Long
) {
    var thumb: Bitmap? = null
}
