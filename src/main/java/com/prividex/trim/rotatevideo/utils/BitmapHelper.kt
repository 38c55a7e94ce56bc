/*
 * Bitmap resizing and center-cropping helpers; both scale overloads recycle the receiver once the
 * scaled copy exists.
 */
package com.prividex.trim.rotatevideo.utils

import android.graphics.Bitmap
import kotlin.math.abs

fun Bitmap.scale(w: Int, h: Int): Bitmap {
    return Bitmap.createScaledBitmap(this, w, h, true).also {
        this.recycle()
    }
}

/**
 * Height keeps the source aspect ratio: 1920x1080 scaled to w=960 gives 1080/1920*960 = 540.
 */
fun Bitmap.scale(w: Int): Bitmap {
    return Bitmap.createScaledBitmap(
        this,
        w,
        (((1 / (this.width.toFloat() / this.height)) * w).toInt()),
        true
    ).also { this.recycle() }
}

fun Bitmap.cropCenter(ratio: Float): Bitmap {
    var width = this.width.toFloat()
    var height = this.height.toFloat()
    var x = 0f
    var y = 0f
    // The too-long side is cut to match ratio and centered, so 1000x500 with ratio 1 becomes 500
    // wide at x=250.
    when {
        width / height > ratio -> {
            width = 1 * height * ratio
            x = abs(this.width - width) / 2
        }
        width / height < ratio -> {
            height = 1 / ratio * width
            y = abs(this.height - height) / 2
        }
    }

    return Bitmap.createBitmap(this, x.toInt(), y.toInt(), width.toInt(), height.toInt())
}
