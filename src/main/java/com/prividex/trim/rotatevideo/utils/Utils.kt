package com.prividex.trim.rotatevideo.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaExtractor
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.core.content.ContextCompat
import com.prividex.trim.rotatevideo.utils.glrendermuxer.MediaCodecHelper
import java.io.File
import java.nio.ByteBuffer

object Utils {
    fun creatFolder() {
        File(Constants.FOLDER_VIDEO).mkdirs()
        File(Constants.FOLDER_TEMP).mkdirs()
    }

    /**
     * PERMISSION_GRANTED only when every one of the permissions is granted.
     */
    fun checkPermission(context: Context, permissions: Array<String>): Int {
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return PackageManager.PERMISSION_DENIED
            }
        }
        return PackageManager.PERMISSION_GRANTED
    }

    /**
     * Opens this app's page in the store app, or in the browser where no store app is installed.
     */
    fun rateApp(activity: Activity) {
        val id = activity.packageName
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$id")))
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$id")))
        }
    }

    /**
     * The rotation in degrees that the file asks the player to show its frames at.
     */
    fun getOrientationVideo(path: String): Int {
        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(path)
        val rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
        retriever.release()
        return rotation?.toInt() ?: 0
    }

    fun creatVideo(): String = File(Constants.FOLDER_VIDEO, "Video_${System.currentTimeMillis()}.mp4").absolutePath

    fun creatVideoTemp(): String = File(Constants.FOLDER_TEMP, "Temp_${System.currentTimeMillis()}.mp4").absolutePath

    /**
     * The number of frames in the file: its video samples, counted with the same 1 MB buffer that
     * SaveVideoTask copies them with.
     */
    fun getFrameCountVideo(path: String): Int {
        val extractor = MediaExtractor()
        extractor.setDataSource(path)
        MediaCodecHelper.getAndSelectVideoTrackIndex(extractor)
        val buffer = ByteBuffer.allocate(1024 * 1024)
        var frames = 0
        while (extractor.readSampleData(buffer, 0) >= 0) {
            frames++
            extractor.advance()
        }
        extractor.release()
        return frames
    }
}
