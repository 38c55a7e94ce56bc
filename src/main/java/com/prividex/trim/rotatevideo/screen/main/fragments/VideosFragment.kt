/*
 * Lists the videos that can be edited and sends the path of a tapped one to the main view so it
 * can open the edit screen. It keeps the last list from updateListVideos in videos. That list is
 * pushed into the adapter once setupVideo has built it and again on every onResume, so a list
 * delivered before the view exists is not lost. Thumbnails passed to updateThumb go straight to
 * the adapter and are dropped while it is still null.
 */
package com.prividex.trim.rotatevideo.screen.main.fragments

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prividex.trim.rotatevideo.R
import com.prividex.trim.rotatevideo.data.model.Video
import com.prividex.trim.rotatevideo.screen.main.MainContract
import com.prividex.trim.rotatevideo.screen.main.adapter.VideoAdapter
import com.prividex.trim.rotatevideo.utils.SpaceItemDecoration

class VideosFragment : Fragment() {
    companion object {
        /**
         * Used for a fresh fragment; one the system recreates skips this, so mainView falls back
         * to the activity in onViewCreated.
         */
        fun newInstance(view: MainContract.View): VideosFragment {
            val videoFragment = VideosFragment()
            videoFragment.mainView = view
            return videoFragment
        }
    }

    private lateinit var mainView: MainContract.View
    /**
     * Null until updateListVideos is called, and null again if it is passed null; the adapter then
     * keeps the rows it last showed.
     */
    private var videos: List<Video>? = null

    private var adapter: VideoAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_videos, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A fragment the system made again, when it recreated the screen, serves its new activity.
        if (!::mainView.isInitialized) mainView = requireActivity() as MainContract.View
        setupVideo()
    }

    override fun onResume() {
        super.onResume()
        videos?.let {
            adapter?.setListVideos(it)
        }
    }

    private fun setupVideo() {
        requireView().findViewById<RecyclerView>(R.id.rc_video).layoutManager =
            LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)

        requireView().findViewById<RecyclerView>(R.id.rc_video).addItemDecoration(
            SpaceItemDecoration(
                resources.getDimensionPixelSize(R.dimen._15sdp),
                0,
                resources.getDimensionPixelSize(R.dimen._10sdp),
                resources.getDimensionPixelSize(R.dimen._10sdp)
            )
        )
        adapter = VideoAdapter(requireContext(),
            object : VideoAdapter.OnClickItemVideo {
                // adapter is assigned just above and never cleared, so it is set by the time a
                // click arrives.
                override fun onClickItem(pos: Int) {
                    mainView.actionLauncherEditActivity(
                        adapter!!.getItemVideo(pos).path
                    )
                }

            })

        requireView().findViewById<RecyclerView>(R.id.rc_video).adapter = adapter
        videos?.let {
            adapter?.setListVideos(it)
        }
    }

    fun updateListVideos(data: List<Video>?) {
        videos = data
        data?.let {
            adapter?.setListVideos(it)
        }
    }

    fun updateThumb(index: Int, thumb: Bitmap) {
        adapter?.updateBitmap(index, thumb)
    }

}
