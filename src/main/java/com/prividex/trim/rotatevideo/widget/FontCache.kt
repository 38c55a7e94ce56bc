/*
 * Loads a Typeface by file name from the app assets under fonts/ and keeps it in a map, so repeat
 * requests on the same instance reuse it.
 */
package com.prividex.trim.rotatevideo.widget

import android.content.Context
import android.graphics.Typeface

class FontCache {

    private val fontCache = HashMap<String, Typeface>()

    fun getTypeface(context: Context?, fontname: String): Typeface? {
        var typeface: Typeface? = fontCache[fontname]
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context?.assets, "fonts/$fontname")
            fontCache[fontname] = typeface
        }
        return typeface
    }
}
