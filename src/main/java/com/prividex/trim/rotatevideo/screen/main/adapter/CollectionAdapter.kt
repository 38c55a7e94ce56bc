/*
 * Shows videos as RecyclerView rows with a thumbnail, formatted name and date, and reports row,
 * remove and share taps to an OnClickItemVideo listener by position. setListVideos supplies the
 * list first. Thumbnails can then arrive one at a time through updateBitmap. removeItem deletes
 * rows from that same list.
 */
package com.prividex.trim.rotatevideo.screen.main.adapter

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.prividex.trim.rotatevideo.R
import com.prividex.trim.rotatevideo.data.model.Video
import com.prividex.trim.rotatevideo.utils.formatDate
import com.prividex.trim.rotatevideo.utils.formatName
import com.prividex.trim.rotatevideo.widget.TextViewBlod
import com.prividex.trim.rotatevideo.widget.TextViewRegular
import com.makeramen.roundedimageview.RoundedImageView

class CollectionAdapter(
    private val context: Context,
    private val listener: OnClickItemVideo,
) : RecyclerView.Adapter<CollectionAdapter.VideoViewHolder>() {

    private var videos: List<Video> = ArrayList<Video>()

    fun getItemVideo(pos: Int): Video {
        return videos[pos]
    }

    inner class VideoViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Looks the item up by the holder's adapter position. Each click lambda reads
         * adapterPosition again when tapped, so a row moved up by removeItem reports its new
         * index.
         */
        fun bindData() {
            val item = getItemVideo(adapterPosition)
            // A row without a thumbnail yet shows none, not the one of the item it held before.
            bindData(item.thumb)
            itemView.findViewById<TextViewBlod>(R.id.tv_name).text = item.name.formatName()
            itemView.findViewById<TextViewRegular>(R.id.tv_date).text =
                item.date.formatDate()
            itemView.findViewById<ConstraintLayout>(R.id.itemvideo).setOnClickListener {
                listener.onClickItem(adapterPosition)
            }

            itemView.findViewById<ImageView>(R.id.iv_remove).setOnClickListener {
                listener.onClickRemove(adapterPosition)
            }

            itemView.findViewById<ImageView>(R.id.iv_share).setOnClickListener {
                listener.onClickShare(adapterPosition)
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
     * Keeping the bitmap on the model lets later full binds of a recycled row show it. Passing it
     * as the payload rebinds only the image; for example, updateBitmap(3, bmp) swaps just row 3's
     * thumbnail.
     */
    fun updateBitmap(pos: Int, bitmap: Bitmap) {
        videos[pos].thumb = bitmap
        notifyItemChanged(pos, bitmap)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): VideoViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_collection, parent, false)
        return VideoViewHolder(view)
    }

    override fun getItemCount(): Int = videos.size

    override fun onBindViewHolder(holder: VideoViewHolder, position: Int) {
        holder.bindData()
    }

    override fun onBindViewHolder(
        holder: CollectionAdapter.VideoViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // A Bitmap payload only refreshes the thumbnail
        if (payloads.isNotEmpty() && payloads[0] is Bitmap) {
            val bitmap = payloads[0] as Bitmap
            holder.bindData(bitmap)
        } else {
            // This branch runs on empty payloads or on a first payload that is not a Bitmap. The
            // base class then calls the two-argument onBindViewHolder for a full bind.
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    /**
     * Removes from the same list object given to setListVideos, so the caller's list shrinks too.
     * notifyItemRemoved animates out only that row.
     */
    fun removeItem(pos: Int) {
        (videos as ArrayList<Video>).removeAt(pos)
        notifyItemRemoved(pos)
    }

    interface OnClickItemVideo {
        fun onClickRemove(pos: Int)
        fun onClickItem(pos: Int)
        fun onClickShare(pos: Int)
    }
}
