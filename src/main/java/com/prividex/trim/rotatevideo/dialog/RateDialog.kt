/*
 * Shows a rating prompt whose close, cancel, rate, five star and like views all dismiss it and
 * then report one of two outcomes to the listener given at construction. The star and like images
 * share the rate handler, so which star was tapped is not passed on. All views are wired in
 * onCreate once the layout is set.
 */
package com.prividex.trim.rotatevideo.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.ImageView
import com.prividex.trim.rotatevideo.R
import com.prividex.trim.rotatevideo.widget.TextViewBlod

class RateDialog(context: Context,
                 private val listener: ClickListener) : Dialog(context) {
    /**
     * Shared by seven views; it dismisses before calling the listener.
     */
    private val onClickRate = View.OnClickListener {
        dismiss()
        listener.onClickRate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        this.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // This must come before setContentView, because requesting a window feature after content
        // is added throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.setContentView(R.layout.dialog_rate_app)


        findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            dismiss()
            listener.onClickCancel()
        }

        findViewById<TextViewBlod>(R.id.tv_cancel).setOnClickListener {
            dismiss()
            listener.onClickCancel()
        }

        findViewById<TextViewBlod>(R.id.tv_rate_now).setOnClickListener(onClickRate)
        findViewById<ImageView>(R.id.iv_star1).setOnClickListener(onClickRate)
        findViewById<ImageView>(R.id.iv_star2).setOnClickListener(onClickRate)
        findViewById<ImageView>(R.id.iv_star3).setOnClickListener(onClickRate)
        findViewById<ImageView>(R.id.iv_star4).setOnClickListener(onClickRate)
        findViewById<ImageView>(R.id.iv_star5).setOnClickListener(onClickRate)
        findViewById<ImageView>(R.id.iv_like).setOnClickListener(onClickRate)
    }

    /**
     * Each control triggers exactly one of these callbacks.
     */
    interface ClickListener {
        fun onClickRate()
        fun onClickCancel()
    }
}
