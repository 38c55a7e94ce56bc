/*
 * Drives MainActivity under Robolectric against a fake media provider, video files under
 * Constants.FOLDER, and shadowed extractor and metadata retriever, so the screen's folder listing,
 * thumbnails and gallery query all see controlled videos. setUp resets the provider's shared lists
 * and the folder, and runs AsyncTask bodies inline. As a result, start() plus one main-looper idle
 * leaves the loaded list in place. list() forces a layout so view holders exist before rows are
 * clicked. The tests then check the fragment shown, the intents started, the deletes the provider
 * received and the rate dialog.
 */
package com.prividex.trim.rotatevideo.screen.main

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.prividex.trim.rotatevideo.R
import com.prividex.trim.rotatevideo.screen.edit.EditVideoActivity
import com.prividex.trim.rotatevideo.screen.main.adapter.CollectionAdapter
import com.prividex.trim.rotatevideo.screen.main.fragments.CollectionsFragment
import com.prividex.trim.rotatevideo.screen.main.fragments.CreateNewFragment
import com.prividex.trim.rotatevideo.screen.main.fragments.VideosFragment
import com.prividex.trim.rotatevideo.utils.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * The device's media provider: the gallery rows it is given, and the deletes it is asked for.
     */
    class MediaProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * Uri, selection and sort order are ignored: every query returns all rows in insertion
         * order under the caller's projection. Each row must therefore hold one value per
         * projected column, or addRow throws.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
            val cursor = MatrixCursor(projection)
            rows.forEach { cursor.addRow(it) }
            return cursor
        }
        override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
            // Records the first selection argument, which the remove test expects to be the file's
            // path, and reports one row deleted whatever was asked. A delete with no selection
            // arguments throws here.
            deleted.add(args!![0])
            return 1
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

        /**
         * Static, so shared between the provider instance Robolectric creates and the tests, and
         * kept across tests, which is why setUp clears both lists.
         */
        companion object {
            val rows = mutableListOf<Array<Any>>()
            val deleted = mutableListOf<String>()
        }
    }

    @Before
    fun setUp() {
        // Points shadowed external storage at the parent of the app's folder, then wipes that
        // folder so no file from an earlier test gets listed.
        ShadowEnvironment.setExternalStorageDirectory(File(Constants.FOLDER).parentFile!!.toPath())
        File(Constants.FOLDER).deleteRecursively()
        MediaProvider.rows.clear()
        MediaProvider.deleted.clear()
        // Registered under MediaStore.AUTHORITY, so the app's media store queries and deletes
        // reach MediaProvider.
        Robolectric.setupContentProvider(MediaProvider::class.java, MediaStore.AUTHORITY)
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Each AsyncTask body runs at once on the calling thread; its posted result still waits
        // for a main-looper idle.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
    }

    /** A video file with one track of the given type and a frame for its thumbnail. */
    private fun video(file: File, mime: String = "video/avc", modified: Long = 0): File {
        file.parentFile!!.mkdirs()
        // The 2048 zero bytes only make the file exist. Its track and frame come from the shadows
        // below, keyed by its path.
        file.writeBytes(ByteArray(2048))
        file.setLastModified(modified)
        val format = MediaFormat.createVideoFormat(mime, 640, 360)
        // MediaFormat keeps durations in microseconds, so 4,000,000 is 4 s.
        format.setLong(MediaFormat.KEY_DURATION, 4_000_000)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.absolutePath), format, ByteArray(16))
        // One 40x30 bitmap at 2 s (2,000,000 µs) for this path gives the thumbnail lookup
        // something to return.
        ShadowMediaMetadataRetriever.addFrame(file.absolutePath, 2_000_000, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888))
        return file
    }

    /**
     * Saved videos go into FOLDER_VIDEO, the folder the collection list reads.
     */
    private fun saved(name: String, modified: Long = 0) = video(File(Constants.FOLDER_VIDEO, name), modified = modified)

    private fun start(): MainActivity {
        // setup() runs create through resume; idle() then lands posted load results and fragment
        // transactions.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return activity
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The last added fragment counts as the one shown; with none added, last() throws.
     */
    private fun MainActivity.shown() = supportFragmentManager.fragments.last()

    private fun MainActivity.list(id: Int): RecyclerView {
        val list = shown().requireView().findViewById<RecyclerView>(id)
        // A forced 480x1600 measure and layout makes the RecyclerView bind holders for visible
        // positions, so row() can find them.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 1600)
        return list
    }

    /**
     * Fails the test if that position has no bound holder.
     */
    private fun RecyclerView.row(position: Int) = findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun savedVideosWithAnH264TrackAreListedNewestFirstWithThumbnails() {
        saved("old.mp4", modified = 1_000_000)
        saved("a-long-video-name.mp4", modified = 2_000_000)
        // An HEVC-only file in the same folder must be left out.
        video(File(Constants.FOLDER_VIDEO, "hevc.mp4"), mime = "video/hevc")

        val activity = start()

        // Starting the screen is expected to create the temp folder.
        assertTrue(File(Constants.FOLDER_TEMP).isDirectory)
        val list = activity.list(R.id.rc_collection)
        val adapter = list.adapter as CollectionAdapter
        // Newest first: 2,000,000 ms comes before 1,000,000 ms, and hevc.mp4 is absent.
        assertEquals(listOf("a-long-video-name.mp4", "old.mp4"), (0 until adapter.itemCount).map { adapter.getItemVideo(it).name })
        assertNotNull(adapter.getItemVideo(0).thumb)
        // A long name keeps its first ten and last five characters.
        assertEquals("a-long-vid...e.mp4", list.row(0).findViewById<android.widget.TextView>(R.id.tv_name).text)
    }

    @Test
    fun theFirstStartAsksForStorageAndLoadsOnceBothAreGranted() {
        // Only WRITE is denied (READ stays granted from setUp), yet both are expected in the
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        saved("clip.mp4")
        val activity = start()

        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
        // Nothing loads or shows until the permission result arrives.
        assertTrue(activity.supportFragmentManager.fragments.isEmpty())

        // Both results are 0 (PERMISSION_GRANTED) while the shadow still denies WRITE, so the load
        // must follow the result array.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0, 0))
        idle()
        assertEquals(1, activity.list(R.id.rc_collection).adapter!!.itemCount)
    }

    @Test
    fun tappingASavedVideoPlaysIt() {
        val file = saved("clip.mp4")
        val activity = start()

        activity.list(R.id.rc_collection).row(0).findViewById<View>(R.id.itemvideo).performClick()

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("video/mp4", intent.type)
        // The data is the bare absolute path, parsed as a Uri with no scheme.
        assertEquals(file.absolutePath, intent.data.toString())
    }

    @Test
    fun removingTheLastSavedVideoDeletesItAndShowsCreateNew() {
        val file = saved("clip.mp4")
        val activity = start()

        activity.list(R.id.rc_collection).row(0).findViewById<View>(R.id.iv_remove).performClick()
        idle()

        assertFalse(file.exists())
        // The provider gets the same path the file had on disk.
        assertEquals(listOf(file.path), MediaProvider.deleted)
        // With the list now empty, the screen switches to CreateNewFragment.
        assertTrue(activity.shown() is CreateNewFragment)
    }

    @Test
    fun aRemoveWhoseDeleteFailsKeepsTheRow() {
        // Newer than kept.mp4, so it is row 0.
        val gone = saved("gone.mp4", modified = 2_000_000)
        saved("kept.mp4", modified = 1_000_000)
        val activity = start()
        // Removing the file after the list loaded makes the app's delete fail on that row.
        gone.delete()

        activity.list(R.id.rc_collection).row(0).findViewById<View>(R.id.iv_remove).performClick()
        idle()

        assertTrue(activity.shown() is CollectionsFragment)
        assertEquals(2, activity.list(R.id.rc_collection).adapter!!.itemCount)
    }

    @Test
    fun sharingASavedVideoSendsItsProviderUri() {
        saved("clip.mp4")
        val activity = start()

        activity.list(R.id.rc_collection).row(0).findViewById<View>(R.id.iv_share).performClick()

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals("com.prividex.trim.rotatevideo.provider", uri.authority)
        assertTrue(uri.path!!.endsWith("/Video/clip.mp4"))
        assertEquals("video/*", send.type)
    }

    @Test
    fun createNewListsTheGalleryVideosOfAtLeastASecondThatExistAndOpensTheEditor() {
        val good = video(File(RuntimeEnvironment.getApplication().cacheDir, "good.mp4"))
        val short = video(File(RuntimeEnvironment.getApplication().cacheDir, "short.mp4"))
        // Cases: good.mp4 (4000 ms, exists) stays. short.mp4 (999 ms, under a second) and gone.mp4
        // (missing path) are dropped.
        MediaProvider.rows.add(arrayOf(1L, "good.mp4", good.absolutePath, 4000L, 2048L, 1_760_000_000L))
        MediaProvider.rows.add(arrayOf(2L, "short.mp4", short.absolutePath, 999L, 2048L, 10L))
        MediaProvider.rows.add(arrayOf(3L, "gone.mp4", "/nowhere/gone.mp4", 5000L, 2048L, 5L))
        // A file the device cannot read gets no thumbnail and is left out.
        val unreadable = video(File(RuntimeEnvironment.getApplication().cacheDir, "unreadable.mp4"))
        // Makes the metadata retriever throw for this path.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable.absolutePath), IllegalArgumentException())
        MediaProvider.rows.add(arrayOf(4L, "unreadable.mp4", unreadable.absolutePath, 5000L, 2048L, 1L))
        val activity = start()

        // With no saved videos the start screen is CreateNewFragment, whose button opens the
        // gallery list.
        activity.shown().requireView().findViewById<View>(R.id.tv_create_new).performClick()
        idle()

        assertTrue(activity.shown() is VideosFragment)
        val list = activity.list(R.id.rc_video)
        assertEquals(1, list.adapter!!.itemCount)
        // 4000 ms renders as minutes and seconds, 00:04.
        assertEquals("00:04", list.row(0).findViewById<android.widget.TextView>(R.id.tv_duration).text)
        // The media store's seconds, shown as the day they fall on.
        assertEquals("09-10-2025", list.row(0).findViewById<android.widget.TextView>(R.id.tv_date).text)
        list.row(0).findViewById<View>(R.id.itemvideo).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(EditVideoActivity::class.java.name, intent.component!!.className)
        // The editor receives the chosen file's absolute path in EXTRA_VIDEO.
        assertEquals(good.absolutePath, intent.getStringExtra(Constants.EXTRA_VIDEO))

        // Back while the gallery list shows takes it away instead of asking for a rating.
        activity.onBackPressed()
        idle()
        assertTrue(activity.shown() is CreateNewFragment)
        // No dialog was created at all.
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun aListTheSystemRestoresAfterTheScreenIsRecreatedStillOpensTheGallery() {
        saved("clip.mp4")
        // The controller is kept so the same activity can be recreated.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        // The recreated screen's own load of the list waits.
        ShadowPausedAsyncTask.overrideExecutor { }

        // Recreation restores the fragment from saved state while the new activity's own load
        // never runs.
        screen.recreate()
        // The restored fragment's button must still open the gallery list.
        screen.get().shown().requireView().findViewById<View>(R.id.iv_select_video).performClick()
        idle()

        assertTrue(screen.get().shown() is VideosFragment)
    }

    @Test
    fun backOpensTheRateDialogWhoseRateAndCancelOpenTheStoreOrFinish() {
        val activity = start()
        val store = Uri.parse("market://details?id=com.prividex.trim.rotatevideo")

        activity.findViewById<View>(R.id.iv_rate).performClick()
        // The rate icon opens the store page directly, without the dialog.
        assertEquals(store, shadowOf(activity).nextStartedActivity.data)

        activity.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // Tapping the third star closes the dialog and opens the same store page.
        dialog.findViewById<View>(R.id.iv_star3).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(store, shadowOf(activity).nextStartedActivity.data)

        activity.onBackPressed()
        // Cancel is tapped on the dialog object from the first back, so the second back is
        // expected to show that same dialog again.
        dialog.findViewById<View>(R.id.tv_cancel).performClick()
        assertTrue(activity.isFinishing)
    }
}
