/*
 * Saves an edited video by decoding, transforming and re-encoding it. It combines the edit's
 * rotation with its orientation, applies flips and keeps the output size even. doInBackground
 * chooses one of two helpers by API level. Their per-frame callbacks flow through
 * decodeEncodeListener into publishProgress and then onProgressUpdate, which turns frame counts
 * into capped percentages. onPostExecute reports the output path or an error.
 */
package com.prividex.trim.rotatevideo.task

import android.annotation.SuppressLint
import android.content.Context
import android.os.AsyncTask
import android.os.Build
import android.util.Log

import com.prividex.trim.rotatevideo.data.model.VideoEdit
import com.prividex.trim.rotatevideo.utils.Utils
import com.prividex.trim.rotatevideo.utils.glrendermuxer.DecodeEncodeVideoMuxer
import com.prividex.trim.rotatevideo.utils.glrendermuxer.VideoWithEncodeDecodeAPILower

class SaveVideoWithDecodeEncodeTask(@field:SuppressLint("StaticFieldLeak") private val context: Context, private var ve: VideoEdit, private val listener: SaveVideoListener) : AsyncTask<String, Int, String?>() {

    private var totalFrame = 0

    override fun doInBackground(vararg params: String): String? {
        // Negative angles are normalised, so -90 becomes 270. Then the orientation is added and the
        // sum wraps at a full turn, so 90 plus 90 gives 180 and 270 plus 180 gives 90.
        var rotation = if (ve.rotate < 0) ve.rotate + 360 else ve.rotate


        rotation = (rotation + ve.orientation) % 360

        totalFrame = Utils.getFrameCountVideo(params[0])

        // Odd sizes are rounded up to even, e.g. 721 to 722; when ve.rotate is 90 or 270 the sides
        // swap, so 722x1280 becomes 1280x722.
        var w = if (ve.widthSave % 2 == 0) ve.widthSave else ve.widthSave + 1
        var h = if (ve.heightSave % 2 == 0) ve.heightSave else ve.heightSave + 1
        if (ve.rotate % 180 != 0) {
            val xW = w
            w = h
            h = xW
        }

        val output = Utils.creatVideo()

        // On KitKat the helper's outcome is not checked and the output path is always returned;
        // elsewhere the boolean result decides between the path and null.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            VideoWithEncodeDecodeAPILower(context, params[0], output, w, h,
                    1.0f, 1.0f, rotation, ve.isFlipVer, ve.isFlipHorizontal, decodeEncodeListener).startTrim()
        } else {
            val state = DecodeEncodeVideoMuxer(context,
                    output, rotation, ve.isFlipVer, ve
                    .isFlipHorizontal, true, decodeEncodeListener).extractDecodeEditEncodeMux(
                    params[0], w, h, 1.0f, 1.0f)
            if (state) {
                return output
            } else {
                return null
            }
        }

        return output

    }

    override fun onProgressUpdate(vararg values: Int?) {
        val frame = values[0]

        val percent = frame!!.toFloat() / totalFrame

        Log.d("DEBUG", percent.toString())

        val per = percent * 100f

        // Counts at or past totalFrame report 99, e.g. 120 of 120 frames.
        if (per >= 100f) {
            listener.onProgress(99)
        } else {
            listener.onProgress(per.toInt())
        }
    }

    override fun onPostExecute(result: String?) {

        result?.let { listener.onDone(it) } ?: listener.onError()

        cancel(true)
    }

    private val decodeEncodeListener = object : SaveVideoWithDecodeEncodeTask.DecodeEncodeListener {
        override fun onProgress(frame: Int) {
            publishProgress(frame)
        }
    }

    interface DecodeEncodeListener {
        fun onProgress(frame: Int)
    }

}
