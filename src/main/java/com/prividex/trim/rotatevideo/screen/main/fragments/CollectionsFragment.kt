/*
 * Shows a vertical list of saved videos and lets the user play, delete or share each one, passing
 * play requests and screen changes on to the main view. The list may arrive through
 * setListCollection before or after the view exists. It is kept in collections and pushed into the
 * adapter when setupCollections creates it, and again on each onResume. Item clicks come back from
 * CollectionAdapter as positions and are turned into a Video through that same adapter.
 */
package com.prividex.trim.rotatevideo.screen.main.fragments

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prividex.trim.rotatevideo.R
import com.prividex.trim.rotatevideo.data.model.Video
import com.prividex.trim.rotatevideo.screen.main.MainContract
import com.prividex.trim.rotatevideo.screen.main.adapter.CollectionAdapter
import com.prividex.trim.rotatevideo.utils.SpaceItemDecoration
import com.prividex.trim.rotatevideo.utils.remove
import com.prividex.trim.rotatevideo.utils.share
import java.io.File

class CollectionsFragment : Fragment() {

    companion object {
        /**
         * Sets mainView; an instance the system restores takes its activity in onViewCreated.
         */
        fun newInstance(view: MainContract.View): CollectionsFragment {
            val collectionsFragment = CollectionsFragment()
            collectionsFragment.mainView = view
            return collectionsFragment
        }
    }

    private lateinit var mainView: MainContract.View
    /**
     * Last list passed to setListCollection; while it is null, neither setup nor onResume fills
     * the adapter.
     */
    private var collections: List<Video>? = null
    /**
     * Null until setupCollections runs, so before the view exists setListCollection only stores
     * its list and updateThumbs does nothing.
     */
    private var adapter: CollectionAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_collection, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A fragment the system made again, when it recreated the screen, serves its new activity.
        if (!::mainView.isInitialized) mainView = requireActivity() as MainContract.View
        setupCollections()
        requireView().findViewById<ImageView>(R.id.iv_select_video)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    mainView.actionShowVideos()
                }

            })
    }

    override fun onResume() {
        super.onResume()
        // Reapplies the stored list each time the fragment returns to the front.
        collections?.let {
            adapter?.setListVideos(it)
        }
    }

    private fun setupCollections() {
        requireView().findViewById<RecyclerView>(R.id.rc_collection).layoutManager =
            LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)

        requireView().findViewById<RecyclerView>(R.id.rc_collection).addItemDecoration(
            SpaceItemDecoration(
                resources.getDimensionPixelSize(R.dimen._15sdp),
                0,
                resources.getDimensionPixelSize(R.dimen._10sdp),
                resources.getDimensionPixelSize(R.dimen._10sdp)
            )
        )
        // onClickItemVideo is a property set when the fragment is constructed, so it is ready by
        // the time onViewCreated calls this.
        adapter = CollectionAdapter(requireContext(), onClickItemVideo)

        requireView().findViewById<RecyclerView>(R.id.rc_collection).adapter = adapter
        // Fills in a list that was handed in before the view was created.
        collections?.let {
            adapter?.setListVideos(it)
        }
    }

    fun setListCollection(data: List<Video>) {
        collections = data
        adapter?.setListVideos(data)
    }

    fun updateThumbs(index: Int, thumb: Bitmap) {
        adapter?.updateBitmap(index, thumb)
    }

    private val onClickItemVideo = object : CollectionAdapter.OnClickItemVideo {
        override fun onClickItem(pos: Int) {
            mainView.playVideoIntent(adapter!!.getItemVideo(pos).path)
        }

        override fun onClickRemove(pos: Int) {
            // The row is removed only if file.remove reports success; the empty check runs either
            // way and switches the main view to its create-new screen once no rows are left.
            val file =File(adapter!!.getItemVideo(pos).path)
            if (file.remove(requireContext().contentResolver)) {
                adapter!!.removeItem(pos)
            }
            if (adapter!!.itemCount == 0) {
                mainView.showCreateNew()
            }
        }

        override fun onClickShare(pos: Int) {
            // FileProvider maps the video path to a content URI under this authority, which must
            // match a provider the app declares; uri.share wraps it in the intent started here.
            val uri = FileProvider.getUriForFile(
                requireContext(),
                "com.prividex.trim.rotatevideo.provider",
                File(adapter!!.getItemVideo(pos).path)
            )
            startActivity(uri.share("video/*", "video"))
        }

    }

}
