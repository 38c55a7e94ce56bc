package com.prividex.trim.rotatevideo.data.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * What the edit screen hands the save screen: trim bounds and duration in milliseconds, rotate is
 * the user's turn in degrees and orientation the file's own.
 */
@Parcelize
data class VideoEdit(
    val pathIn: String,
    val widthSave: Int,
    val heightSave: Int,
    val widthView: Int,
    val heightView: Int,
    val startTrim: Int,
    val endTrim: Int,
    val duration: Int,
    val rotate: Int,
    val orientation: Int,
    val isFlipVer: Boolean,
    val isFlipHorizontal: Boolean
) : Parcelable
