/*
 * A TextView that, in all three constructors, loads fonts/ss.otf from the app assets through
 * FontCache and sets it as the typeface, so the view shows text in that font.
 */
package com.prividex.trim.rotatevideo.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

class TextViewSplash : TextView {

    val FONT = "ss.otf"

    constructor(context: Context?) : super(context) {
        appplyFont(context)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        appplyFont(context)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(
        context, attrs, defStyle
    ) {
        appplyFont(context)
    }

    fun appplyFont(context: Context?) {
        val font = FontCache().getTypeface(context, FONT)
        setTypeface(font)
    }
}
