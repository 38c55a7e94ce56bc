/*
 * Builds a GLES 2.0 program from vertex and fragment shader source: each source is compiled into a
 * shader object, both are attached and the program is linked, and its handle is returned for the
 * caller to query and use.
 */
package com.alletro.screenrecorder.gl

import android.opengl.GLES20

object ShaderHelper {
    private fun loadShader(type: Int, shaderCode: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, shaderCode)
        GLES20.glCompileShader(shader)
        return shader
    }


    /**
     * A result of 0 comes only from glCreateProgram failing; a failed link still returns a nonzero
     * handle.
     */
    fun creatProgram( vertexShaderSoure:String,  fragmentShaderSoure: String): Int {
        val programId = GLES20.glCreateProgram()
        val vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderSoure)
        GLES20.glAttachShader(programId, vertexShader)
        val fragmentShader: Int = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSoure)
        GLES20.glAttachShader(programId, fragmentShader)
        GLES20.glLinkProgram(programId)
        // The linked program keeps what it needs: the shaders go with it when it is deleted.
        GLES20.glDeleteShader(vertexShader)
        GLES20.glDeleteShader(fragmentShader)
        return programId
    }
}
