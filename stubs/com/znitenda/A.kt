// Stand-in for the third-party ad SDK's entry point that MainActivity calls: it does nothing.
package com.znitenda

import android.app.Activity

object A {
    fun f(activity: Activity) {}
}
