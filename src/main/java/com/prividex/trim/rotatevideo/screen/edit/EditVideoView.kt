/*
 * Gives the edit screen the video path it reads from its launch intent.
 */
package com.prividex.trim.rotatevideo.screen.edit

interface EditVideoView {
    fun getPathVideo(): String
}
