/*
 * Shows the empty-state screen: its create-new label plays the amin_bottom_to_top animation when
 * the view is created and, when tapped, asks the main view to show the video list.
 */
package com.prividex.trim.rotatevideo.screen.main.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.fragment.app.Fragment
import com.prividex.trim.rotatevideo.R
import com.prividex.trim.rotatevideo.screen.main.MainContract
import com.prividex.trim.rotatevideo.widget.TextViewBlod

class CreateNewFragment : Fragment() {
    companion object {

        /**
         * Sets mainView; an instance the system restores takes its activity in onViewCreated.
         */
        fun newInstance(view: MainContract.View): CreateNewFragment {
            val createNewFragment = CreateNewFragment()
            createNewFragment.mainView = view
            return createNewFragment
        }


    }

    /**
     * Set by newInstance or in onViewCreated; reading it before either happens throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mainView: MainContract.View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_creat_new, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A fragment the system made again, when it recreated the screen, serves its new activity.
        if (!::mainView.isInitialized) mainView = requireActivity() as MainContract.View
        // Loaded each time the view is created, so the animation replays whenever the fragment's
        // view is rebuilt.
        val animation: Animation =
            AnimationUtils.loadAnimation(requireContext(), R.anim.amin_bottom_to_top)
        requireView().findViewById<TextViewBlod>(R.id.tv_create_new).apply {
            this.startAnimation(animation)
        }

        // The same label is looked up again; the tap only forwards to actionShowVideos, and the
        // fragment keeps no other state.
        requireView().findViewById<TextViewBlod>(R.id.tv_create_new)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    mainView.actionShowVideos()
                }
            })
    }

}
