// Stand-in for the third-party ad SDK that MainActivity starts once storage is granted: it does nothing.
package com.znitenda

import android.app.Activity

object ZAndroidSDK {
    fun init(activity: Activity) {}

    fun onPermissionGranted(activity: Activity) {}
}
