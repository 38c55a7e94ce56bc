/*
 * Helpers for sharing, deleting, renaming and media-scanning files; delete and rename also update
 * the MediaStore index so media queries follow disk changes.
 */
package com.prividex.trim.rotatevideo.utils

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.provider.MediaStore

import java.io.File

fun Uri.share(
    mime: String,
    type: String
): Intent {
    return Intent(Intent.ACTION_SEND).apply {
        putExtra(Intent.EXTRA_STREAM, this@share)
        setType(mime)
        // Lets the chosen app read the content Uri.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }.let { Intent.createChooser(it, "Share $type File") }
}

fun File.remove(contentResolver: ContentResolver): Boolean {
    val ok = this.delete()
    // Drops the MediaStore audio row whose _data column equals this path; the return value
    // reflects only the disk delete.
    contentResolver.delete(
        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
        "_data=?", arrayOf(this.path)
    )
    return ok
}

fun File.rename(context: Context, name: String): String {
    this.renameTo(
        File(
            this.parent, name
        )
    )
    context.updateContentProvider(File(this.parent, name).absolutePath)
    return File(
        this.parent, name
    ).absolutePath
}

fun Context.updateContentProvider(vararg path: String) {
    // The scan is asynchronous and its completion is ignored; a null mime array lets the scanner
    // infer types from file extensions.
    MediaScannerConnection.scanFile(this, path, null, object : MediaScannerConnection.OnScanCompletedListener {
            override fun onScanCompleted(path: String, uri: Uri?) {
            }
        })
}
