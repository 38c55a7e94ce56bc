// Stand-in for the ad SDK's banner on the save screen: it serves no ad and answers onError at once,
// so the screen hides its ad box.
package com.prividex.trim.rotatevideo.utils

import android.app.Activity
import android.widget.RelativeLayout

object Ads {
    fun b(activity: Activity, container: RelativeLayout, listener: OnAdsListener) {
        listener.onError()
    }

    interface OnAdsListener {
        fun onError()
        fun onAdLoaded()
        fun onAdOpened()
    }
}
