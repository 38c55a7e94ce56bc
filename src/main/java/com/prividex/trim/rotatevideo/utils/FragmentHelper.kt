package com.prividex.trim.rotatevideo.utils

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

/**
 * Shows the fragment in the container with a back-stack entry, so Back takes it away again. A
 * fragment that is already showing is left as it is.
 */
fun addFragment(activity: AppCompatActivity, containerId: Int, fragment: Fragment) {
    if (fragment.isAdded) return
    activity.supportFragmentManager.beginTransaction()
        .replace(containerId, fragment)
        .addToBackStack(null)
        .commit()
}

fun addFragmentNoBackStack(activity: AppCompatActivity, containerId: Int, fragment: Fragment) {
    if (fragment.isAdded) return
    activity.supportFragmentManager.beginTransaction()
        .replace(containerId, fragment)
        .commit()
}

fun removeFragment(activity: AppCompatActivity, fragment: Fragment) {
    activity.supportFragmentManager.beginTransaction().remove(fragment).commit()
}
