/*
 * Shows the splash screen: it animates the name and the launcher icon, then after one second opens
 * MainActivity with the amin_right transition and finishes itself. onCreate creates the Handler
 * and posts the delayed launch, and onDestroy clears it, so leaving within that second never
 * starts MainActivity.
 */
package com.prividex.trim.rotatevideo.screen.splash

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.animation.AnimationUtils
import com.prividex.trim.rotatevideo.R
import com.prividex.trim.rotatevideo.screen.BaseAcvitity
import com.prividex.trim.rotatevideo.screen.main.MainActivity
import kotlinx.android.synthetic.main.activity_splash.*

class SplashActivity : BaseAcvitity() {

    private lateinit var handle : Handler

    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        val animZoomIn = AnimationUtils.loadAnimation(baseContext, R.anim.amin_zoom_in)
        val animLeftToRight = AnimationUtils.loadAnimation(baseContext, R.anim.amin_left_to_right)
        tv_name.startAnimation(animLeftToRight)
        iv_launcher.startAnimation(animZoomIn)
        // With no argument, the Handler uses the looper of the thread running onCreate, so run
        // executes on the main thread.
        handle = Handler()
        handle.postDelayed(object : Runnable {
            override fun run() {
                val intent = Intent(this@SplashActivity, MainActivity::class.java)
                startActivity(intent)
                this@SplashActivity.overridePendingTransition(R.anim.amin_right, R.anim.amin_right)
                finish()
            }
        }, 1000)
    }

    override fun onDestroy() {
        super.onDestroy()
        // A null token removes every pending callback and message, the delayed launch included.
        handle.removeCallbacksAndMessages(null)
    }
}
