/*
 * A TextView that, in each of its three constructors, loads fonts/seguisb.ttf from the app assets
 * through FontCache and sets it as its typeface, so layouts need no font setting.
 */
package com.prividex.trim.rotatevideo.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

class TextViewBlod : TextView {

    val FONT = "seguisb.ttf"

    constructor(context: Context?) : super(context) {
        appplyFont(context)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        appplyFont(context)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        appplyFont(context)

    }

    fun appplyFont(context: Context?) {
        val font = FontCache().getTypeface(context, FONT)
        setTypeface(font)
    }

}
