/*
 * Gives the save screen's implementer the video edit it must save.
 */
package com.prividex.trim.rotatevideo.screen.save

import com.prividex.trim.rotatevideo.data.model.VideoEdit

interface SaveVideoContract {
    val infoVideoEdit: VideoEdit
}
