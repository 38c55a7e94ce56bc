/*
 * Runs the main screen. It asks for storage permission, then has MainPresenter load the saved
 * collections. It shows them in the single R.id.fragment container, or shows a create-new screen
 * when there are none. The presenter calls back through MainContract.View to swap fragments and to
 * push thumbnails as they load, and the activity passes these to the fragment it holds. Each of
 * the three fragment fields is created on first use and reused after that. Back leaves the videos
 * list when it is visible; otherwise the rate dialog decides whether the activity finishes.
 */
package com.prividex.trim.rotatevideo.screen.main

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import com.prividex.trim.rotatevideo.R
import com.prividex.trim.rotatevideo.data.model.Video
import com.prividex.trim.rotatevideo.dialog.RateDialog
import com.prividex.trim.rotatevideo.screen.BaseAcvitity
import com.prividex.trim.rotatevideo.screen.edit.EditVideoActivity
import com.prividex.trim.rotatevideo.screen.main.fragments.CollectionsFragment
import com.prividex.trim.rotatevideo.screen.main.fragments.CreateNewFragment
import com.prividex.trim.rotatevideo.screen.main.fragments.VideosFragment
import com.prividex.trim.rotatevideo.utils.Constants
import com.prividex.trim.rotatevideo.utils.Utils
import com.prividex.trim.rotatevideo.utils.addFragment
import com.prividex.trim.rotatevideo.utils.addFragmentNoBackStack
import com.prividex.trim.rotatevideo.utils.removeFragment
import com.znitenda.A
import com.znitenda.ZAndroidSDK

class MainActivity : BaseAcvitity(), MainContract.View {

    private var presenter: MainContract.MainPresenter? = null

    /**
     * The read and write storage permissions. onRequestPermissionsResult looks only at the first
     * grant result.
     */
    private val PERMISSION = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    private val PERMISSIOM_REQUEST_CODE = 100

    private var collectionsFragment: CollectionsFragment? = null
    private var createNewFragment: CreateNewFragment? = null
    private var videoFragment: VideosFragment? = null

    private lateinit var rateDialog: RateDialog
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        presenter = MainPresenter(this)
        setupView()
    }


    /**
     * Only the videos fragment goes on the back stack, so the default back action pops it and
     * returns to collections or create-new. From any other screen the rate dialog is shown
     * instead, and its cancel button finishes the activity.
     */
    override fun onBackPressed() {
        if (videoFragment != null && videoFragment?.isVisible!!)
            super.onBackPressed()
        else
            rateDialog.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.onStop()
    }

    /**
     * Repeats the start-up that setupView does when permission was already held: SDK init, folder
     * creation and the collections load. This runs only when the grant arrives through this
     * callback.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == PERMISSIOM_REQUEST_CODE && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ZAndroidSDK.init(this)
            ZAndroidSDK.onPermissionGranted(this)
            Utils.creatFolder()
            presenter?.getCollections()
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Swaps in the collections fragment before handing it the list. The presenter calls this again
     * with the same list once all thumbnails are loaded.
     */
    override fun showCollections(data: MutableList<Video>) {
        addFragmentCollections()
        collectionsFragment?.setListCollection(data)
    }


    override fun updateThumbCollections(index: Int, thumb: Bitmap) {
        collectionsFragment?.updateThumbs(index, thumb)
    }

    override fun showVideos(data: MutableList<Video>?) {
        videoFragment?.updateListVideos(data)
    }

    /**
     * Thumbnails can arrive after the user has left the videos list, so updates are dropped unless
     * that fragment is visible.
     */
    override fun updateThumbVideos(index: Int, thumb: Bitmap) {
        if (videoFragment != null && videoFragment?.isVisible!!)
            videoFragment?.updateThumb(index, thumb)
    }

    override fun showMessageVideoGaleryEmpty() {
        Toast.makeText(baseContext, getString(R.string.message_no_video), Toast.LENGTH_SHORT)
            .show()
    }

    override fun showCreateNew() {
        addFragmentCreatView()
    }

    override fun showDialog() {

    }

    override fun hiddenDialog() {

    }

    /**
     * The fragment is attached first, so showVideos already has a target when the repository
     * answers.
     */
    override fun actionShowVideos() {
        addFragmentVideos()
        presenter?.getVideos(baseContext)
    }

    override fun playVideoIntent(path: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(path))
        intent.setDataAndType(Uri.parse(path), "video/mp4")
        startActivity(intent)
    }


    /**
     * presenter.onStop asks the repository to cancel its pending work before this screen is left
     * for the editor.
     */
    override fun actionLauncherEditActivity(path: String) {
        val intent = Intent(this, EditVideoActivity::class.java)
        intent.putExtra(Constants.EXTRA_VIDEO, path)
        startActivity(intent)
        overridePendingTransition(R.anim.amin_right, R.anim.amin_right)
        presenter?.onStop()
    }

    /**
     * With permission already held, the collections load right away. Otherwise the load waits for
     * onRequestPermissionsResult.
     */
    private fun setupView() {
        rateDialog = RateDialog(this, object : RateDialog.ClickListener {
            override fun onClickCancel() {
                finish()
            }

            override fun onClickRate() {
                Utils.rateApp(this@MainActivity)
            }
        })

        findViewById<ImageView>(R.id.iv_rate).setOnClickListener {
            Utils.rateApp(this@MainActivity)
        }
        if (checkPermission(PERMISSION, PERMISSIOM_REQUEST_CODE)) {
            presenter?.getCollections()
            ZAndroidSDK.init(this)
            ZAndroidSDK.onPermissionGranted(this)
            A.f(this)
        }
    }

    // Returns true when the permissions are already granted; otherwise requests them.
    private fun checkPermission(permissions: Array<String>, requestCode: Int): Boolean {
        var result = true
        // Below API 23, permissions are granted at install time, so the folder is created and true
        // is returned without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Utils.checkPermission(this, permissions) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permissions, requestCode)
                result = false
            } else {
                Utils.creatFolder()
            }
        } else
            Utils.creatFolder()
        return result
    }

    /**
     * Create-new and collections replace each other without a back stack, so the other one is
     * removed first if it is showing.
     */
    private fun addFragmentCreatView() {
        if (collectionsFragment != null && collectionsFragment?.isVisible!!)
            removeFragment(
                this, collectionsFragment!!
            )
        if (createNewFragment == null)
            createNewFragment = CreateNewFragment.newInstance(
                this
            )
        addFragmentNoBackStack(
            this@MainActivity,
            findViewById<FrameLayout>(R.id.fragment).id,
            createNewFragment!!
        )
    }

    private fun addFragmentCollections() {
        if (createNewFragment != null && createNewFragment?.isVisible!!)
            removeFragment(
                this, createNewFragment!!
            )
        if (collectionsFragment == null)
            collectionsFragment = CollectionsFragment.newInstance(
                this
            )
        addFragmentNoBackStack(
            this@MainActivity,
            findViewById<FrameLayout>(R.id.fragment).id,
            collectionsFragment!!
        )
    }

    /**
     * Unlike the other two, this fragment is added with a back stack, so back returns to the
     * screen shown before it.
     */
    private fun addFragmentVideos() {
        if (videoFragment == null)
            videoFragment = VideosFragment.newInstance(this)

        addFragment(
            this@MainActivity,
            findViewById<FrameLayout>(R.id.fragment).id,
            videoFragment!!
        )
    }

}
