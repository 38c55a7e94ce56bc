/*
 * Runs the splash screen under Robolectric with the storage permissions granted and no app folder
 * present. It checks that the splash screen starts MainActivity and finishes, then builds
 * MainActivity from that intent and checks that it shows only the create-new screen.
 */
package com.prividex.trim.rotatevideo

import android.Manifest
import android.os.Looper
import com.prividex.trim.rotatevideo.screen.main.MainActivity
import com.prividex.trim.rotatevideo.screen.main.fragments.CreateNewFragment
import com.prividex.trim.rotatevideo.screen.splash.SplashActivity
import com.prividex.trim.rotatevideo.utils.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.io.File
import java.time.Duration

/**
 * The start command: the launcher as a user starts it, then the main screen it opens.
 */
@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @Test
    fun splashOpensMainWhichShowsCreateNewWithNoSavedVideos() {
        // External storage is placed at the parent of the app folder, so the folder falls under
        // it, and the folder is deleted so that no saved videos exist.
        ShadowEnvironment.setExternalStorageDirectory(File(Constants.FOLDER).parentFile!!.toPath())
        File(Constants.FOLDER).deleteRecursively()
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Advances the main looper's clock by one second, so that work the splash screen posts up
        // to that far ahead runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        val started = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertTrue(splash.isFinishing)

        // AsyncTasks run inline, so MainActivity's loading has finished before the fragments are
        // checked.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        val main = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.supportFragmentManager.fragments.single() is CreateNewFragment)
    }
}
