/*
 * Shows videos as RecyclerView rows with a thumbnail, formatted name, date and duration, and
 * reports a tap on a row to the OnClickItemVideo listener by position. setListVideos supplies the
 * list. updateBitmap later adds thumbnails one at a time, saving each on the model and sending it
 * as a payload so only the image is rebound.
 */
package com.prividex.trim.rotatevideo.screen.main.adapter

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.prividex.trim.rotatevideo.R
import com.prividex.trim.rotatevideo.data.model.Video
import com.prividex.trim.rotatevideo.utils.formatDate
import com.prividex.trim.rotatevideo.utils.formatName
import com.prividex.trim.rotatevideo.utils.formatTime
import com.prividex.trim.rotatevideo.widget.TextViewBlod
import com.prividex.trim.rotatevideo.widget.TextViewItalic
import com.prividex.trim.rotatevideo.widget.TextViewRegular
import com.makeramen.roundedimageview.RoundedImageView

class VideoAdapter(
    private val context: Context,
    private val listener: OnClickItemVideo
) : RecyclerView.Adapter<VideoAdapter.VideoViewHolder>() {

    private var videos: List<Video> = ArrayList<Video>()

    fun getItemVideo(pos: Int): Video {
        return videos[pos]
    }

    inner class VideoViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Fills the row from the item at the holder's adapter position. The click lambda reads
         * adapterPosition again at tap time, not at bind time.
         */
        fun bindData() {
            val item = getItemVideo(adapterPosition)
            // A row without a thumbnail yet shows none, not the one of the item it held before.
            bindData(item.thumb)
            itemView.findViewById<TextViewBlod>(R.id.tv_name).text = item.name.formatName()
            itemView.findViewById<TextViewRegular>(R.id.tv_date).text = item.date.formatDate()
            itemView.findViewById<TextViewItalic>(R.id.tv_duration).text =
                item.duration.formatTime()
            itemView.findViewById<ConstraintLayout>(R.id.itemvideo).setOnClickListener {
                listener.onClickItem(adapterPosition)
            }
        }

        fun bindData(bitmap: Bitmap?) {
            itemView.findViewById<RoundedImageView>(R.id.iv_thumb).setImageBitmap(bitmap)
        }
    }

    fun setListVideos(videos: List<Video>) {
        this.videos = videos
        this.notifyDataSetChanged()
    }

    /**
     * The stored thumb survives recycling, because every full bind reads it back. The payload
     * makes onBindViewHolder change only the image view; for example, updateBitmap(0, bmp) leaves
     * row 0's text untouched.
     */
    fun updateBitmap(pos: Int, bitmap: Bitmap) {
        videos[pos].thumb = bitmap
        notifyItemChanged(pos, bitmap)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): VideoViewHolder {
        // The view is inflated with the parent for layout params but not attached, because
        // RecyclerView adds it itself.
        val view = LayoutInflater.from(context).inflate(R.layout.item_video, parent, false)
        return VideoViewHolder(view)
    }

    override fun getItemCount(): Int = videos.size

    override fun onBindViewHolder(holder: VideoViewHolder, position: Int) {
        holder.bindData()
    }

    override fun onBindViewHolder(
        holder: VideoAdapter.VideoViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // A Bitmap payload only refreshes the thumbnail
        if (payloads.isNotEmpty() && payloads[0] is Bitmap) {
            val bitmap = payloads[0] as Bitmap
            holder.bindData(bitmap)
        } else {
            // A full bind happens on empty payloads or on a first payload that is not a Bitmap,
            // because the base class forwards to the two-argument onBindViewHolder.
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    interface OnClickItemVideo {
        fun onClickItem(pos: Int)
    }
}
