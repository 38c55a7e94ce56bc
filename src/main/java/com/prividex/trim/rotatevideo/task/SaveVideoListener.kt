/*
 * Callbacks through which a save task reports progress, the saved path, or failure.
 */
package com.prividex.trim.rotatevideo.task

interface SaveVideoListener {
    fun onProgress(progress: Int)
    fun onDone(path: String)
    fun onError()
    fun onFail()
}
