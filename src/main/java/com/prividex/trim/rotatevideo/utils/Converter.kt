/*
 * Formatters turning durations, byte counts, timestamps, floats and names into display text.
 */
package com.prividex.trim.rotatevideo.utils

import java.text.SimpleDateFormat

fun Long.formatTime(): String {
    val duration: Double = this / 1000.0
    val seconds = ((duration % 3600).toInt() % 60).toLong()
    // Minutes are not capped because hours fold in, so 3,725,000 ms reads 62:05.
    val minutes = ((duration % 3600).toInt() / 60).toLong() + ((duration / 3600).toInt() * 60)
    return String.format("%02d:%02d", minutes, seconds)
}

fun Long.formatSize(): String {
    // Divides by 1000*1024, so 2,048,000 bytes reads 2.0 MB; commas become dots under
    // decimal-comma locales.
    val size = this / (1000 * 1024f)
    return String.format("%.1f MB", size).replace(",", ".")
}

fun Long.formatDate(): String {
    val sdf = SimpleDateFormat("dd-MM-yyyy")
    return sdf.format(this)
}

fun Float.format(digits: Int): Float {
    return String.format("%.${digits}f", this).replace(",", ".").toFloat()
}

fun String.formatName(): String {
    val name = this.replace("\n", "")
    // Longer names keep the first 10 and last 5 characters around an ellipsis.
    if (name.length < 15) return name
    return StringBuilder().append(name.substring(0, 10)).append("...").append(name.substring(name.length - 5)).toString()
}
