/*
 * Saves an edited video as soon as the screen opens, and shows the save's progress on a
 * SpecialProgressBarView. The edit is read from the launching intent, and its flip flags and trim
 * bounds choose the route. With no flip, one SaveVideoTask gets the trim bounds and the combined
 * rotation. With a flip and no trim, a decode/encode task works on the input directly. With a flip
 * and a trim, a trim task writes a temp file and its onDone starts the flip task. Every route
 * reports to saveVideoListener, which returns to MainActivity on success; the task fields are kept
 * so onDestroy can cancel them.
 */
package com.prividex.trim.rotatevideo.screen.save

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.prividex.trim.rotatevideo.R
import com.prividex.trim.rotatevideo.data.model.VideoEdit
import com.prividex.trim.rotatevideo.screen.BaseAcvitity
import com.prividex.trim.rotatevideo.screen.main.MainActivity
import com.prividex.trim.rotatevideo.task.SaveVideoListener
import com.prividex.trim.rotatevideo.task.SaveVideoTask
import com.prividex.trim.rotatevideo.task.SaveVideoWithDecodeEncodeTask
import com.prividex.trim.rotatevideo.utils.Ads
import com.prividex.trim.rotatevideo.utils.Constants
import com.prividex.trim.rotatevideo.utils.Utils
import com.prividex.trim.rotatevideo.widget.progressbar.SpecialProgressBarView
import kotlinx.android.synthetic.main.activity_save_video.*

class SaveVideoActivity : BaseAcvitity(), SaveVideoContract {
    // The extra is read from the intent on every access, not stored, so each use of infoVideoEdit
    // goes back to the intent.
    override val infoVideoEdit : VideoEdit
        get() = intent.getParcelableExtra(Constants.EXTRA_VIDEO_EDIT)

    // At most two of these are set on any route: taskSave alone, taskFlip alone, or taskTrim
    // followed by taskFlip.
    private var taskSave : SaveVideoTask? = null
    private var taskFlip : SaveVideoWithDecodeEncodeTask? = null
    private var taskTrim: SaveVideoTask? = null

    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_save_video)
        setupView()
        initAds()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A save still running when the screen goes reports to no one.
        taskSave?.cancel(true)
        taskFlip?.cancel(true)
        taskTrim?.cancel(true)
    }

    private fun initAds() {
        val linearAd = ads_rl
        Ads.b(this, linearAd, object : Ads.OnAdsListener {
            override fun onError() {
                linearAd.visibility = View.GONE
            }

            override fun onAdLoaded() {
                linearAd.visibility = View.VISIBLE
            }

            override fun onAdOpened() {
                linearAd.visibility = View.VISIBLE
            }
        })
    }

    private fun setupView() {
        setupProgressBar()
        val videoEdit = infoVideoEdit
        // A negative rotation gets one full turn added, so -90 becomes 270.
        val rotate = if (videoEdit.rotate < 0) videoEdit.rotate + 360 else videoEdit.rotate
        // The sum wraps at a full turn: rotate 270 plus orientation 90 is passed as 0, plus 180 as 90.
        val totalRotate = (rotate + videoEdit.orientation) % 360
        if (videoEdit.isFlipVer || videoEdit.isFlipHorizontal) {
            // The trim covers the whole clip only when it starts at 0 and ends at the duration;
            // only then does the flip run on pathIn directly.
            if (videoEdit.startTrim == 0 && videoEdit.endTrim == videoEdit.duration) {
                taskFlip = SaveVideoWithDecodeEncodeTask(baseContext, infoVideoEdit, saveVideoListener)
                taskFlip?.execute(videoEdit.pathIn)
                spv_progressbar.beginStarting()
            } else {
                // Trim into a temp file first; flipping happens once the trim is done
                taskTrim = SaveVideoTask(Utils.creatVideoTemp(),
                    videoEdit.startTrim, videoEdit.endTrim, trimVideoListener)
                // The trim pass is given rotation "0", and totalRotate is not used on this route;
                // the flip task later gets the whole edit from infoVideoEdit.
                taskTrim?.execute(videoEdit.pathIn, "0")
            }
        } else {
            // The output file from Utils.creatVideo() is given to the task's constructor; the
            // input path and the rotation, as text, are passed to execute.
            taskSave = SaveVideoTask(Utils.creatVideo(),
                videoEdit.startTrim, videoEdit.endTrim, saveVideoListener)
            taskSave?.execute(videoEdit.pathIn, totalRotate.toString())
            spv_progressbar.beginStarting()
        }
    }

    private fun setupProgressBar(){
        // On success the bar shows a tick on pink and cannot be clicked, and the user cannot drag
        // it to change progress.
        spv_progressbar.setEndSuccessBackgroundColor(resources.getColor(R.color.color_pink))
            .setEndSuccessDrawable(R.drawable.ic_tick, null)
            .setCanEndSuccessClickable(false)
            .setCanDragChangeProgress(false)
            .setCanReBack(true)
            .setStartDrawable(R.drawable.ic_dowload, null)
        spv_progressbar.max = 100
        spv_progressbar.setOntextChangeListener(object : SpecialProgressBarView.OntextChangeListener {
            override fun onProgressTextChange(progressBarView: SpecialProgressBarView, max: Int, progress: Int): String {
                // Integer percent of max; with max set to 100 the text equals the progress, so 42
                // shows as "42%".
                return (progress * 100 / max).toString() + "%"
            }

            override fun onErrorTextChange(progressBarView: SpecialProgressBarView, max: Int, progress: Int): String {
                return "error"
            }

            override fun onSuccessTextChange(progressBarView: SpecialProgressBarView, max: Int, progress: Int): String {
                return "done"
            }
        })
    }

    // Trim progress is not shown. The bar starts when the flip pass begins in onDone; a failed
    // trim is the save's failure.
    private val trimVideoListener = object : SaveVideoListener {
        override fun onProgress(progress: Int) {

        }

        override fun onDone(path: String) {
            // path is the trimmed temp file, which becomes the flip task's input in place of
            // pathIn.
            taskFlip = SaveVideoWithDecodeEncodeTask(baseContext, infoVideoEdit, saveVideoListener)
            taskFlip?.execute(path)
            spv_progressbar.beginStarting()
        }

        override fun onError() {
            saveVideoListener.onError()
        }

        override fun onFail() {
            saveVideoListener.onError()
        }

    }

    // Shared by all three routes, including the trim pass's failures; onFail and onError both show
    // the same toast and leave the bar as it is.
    private val saveVideoListener = object : SaveVideoListener{
        override fun onError() {
            Toast.makeText(baseContext, "error", Toast.LENGTH_SHORT).show()
        }

        override fun onProgress(progress: Int) {
            spv_progressbar.setProgress(progress)
        }

        override fun onFail() {
            onError()
        }

        override fun onDone(path: String) {
            spv_progressbar.progress = 100
            val intent = Intent(this@SaveVideoActivity, MainActivity::class.java)
            // CLEAR_TOP closes the activities above an existing MainActivity in the task, this one
            // included, rather than adding another copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            overridePendingTransition(R.anim.amin_right, R.anim.amin_right)
        }

    }

}
