/*
 * Loads a raw resource as text by reading it line by line and joining the lines with '\n', so
 * every line, the last included, ends in a newline whatever line ending the resource used.
 */
package com.alletro.screenrecorder.gl

import android.content.Context
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

object RawReader {
    @JvmStatic
    fun readTFfromRes(context: Context, resId: Int): String {
        val builder = StringBuilder()
        val inputStream = context.resources.openRawResource(resId)
        val reader = InputStreamReader(inputStream)
        val bufferedReader = BufferedReader(reader)
        var line: String? = bufferedReader.readLine()
        try {
            while (line != null) {
                builder.append(line)
                builder.append('\n')
                line = bufferedReader.readLine()
            }
        } catch (e: IOException) {
            // A read error midway is printed and the text read so far is returned.
            e.printStackTrace()
        } finally {
            bufferedReader.close()
        }
        return builder.toString()
    }
}
