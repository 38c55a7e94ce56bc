/*
 * Storage paths built from the external storage root, plus intent extra key names.
 */
package com.prividex.trim.rotatevideo.utils

import android.os.Environment

object Constants {
    val FOLDER: String = Environment.getExternalStorageDirectory().absolutePath + "/Rotate Video"
    val FOLDER_VIDEO: String = FOLDER + "/Video"
    /**
     * The leading dot marks the folder hidden.
     */
    val FOLDER_TEMP: String = FOLDER + "/.temp"

    val EXTRA_VIDEO = "extra_video"
    val EXTRA_VIDEO_EDIT = "extra_video_edit"
}
