/*
 * Takes decoded frames and draws them into whichever EGL surface is current. Construction must
 * happen with an EGL context current, because it compiles the program and generates the texture.
 * The decoder is configured with surface. Per frame, the decoder releases a buffer with render
 * set, which fires onFrameAvailable (possibly on another thread); awaitNewImage waits for that
 * signal, clears it and latches the image; drawImage then draws it. lock and frameAvailable are
 * the only state the two threads share.
 */
package com.prividex.trim.rotatevideo.utils.glrendermuxer

import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.Matrix
import android.view.Surface
import com.alletro.screenrecorder.gl.ShaderHelper
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The decoder renders into surface; awaitNewImage latches its frame into an external OES texture
 * and drawImage draws that texture with the two shaders, in the current EGL context, the uniforms
 * set as VideoSurfaceView sets them.
 */
class OutputSurface(vertexShader: String, fragmentShader: String, private val scaleX: Float, private val scaleY: Float) :
    SurfaceTexture.OnFrameAvailableListener {
    private val textureId: Int
    private val surfaceTexture: SurfaceTexture
    val surface: Surface
    /**
     * Property initialisers run in declaration order, so the program exists before the attribute
     * and uniform lookups below read from it.
     */
    private val program = ShaderHelper.creatProgram(vertexShader, fragmentShader)
    private val aPosition = GLES20.glGetAttribLocation(program, "aPosition")
    private val aTextureCoord = GLES20.glGetAttribLocation(program, "aTextureCoord")
    private val uMVPMatrix = GLES20.glGetUniformLocation(program, "uMVPMatrix")
    private val uRotation = GLES20.glGetUniformLocation(program, "uRotation")
    private val uScale = GLES20.glGetUniformLocation(program, "uScale")
    /**
     * The shader's uniforms are named isFlipHorizontal and isFlipVertical.
     */
    private val uFlipHor = GLES20.glGetUniformLocation(program, "isFlipHorizontal")
    private val uFlipVer = GLES20.glGetUniformLocation(program, "isFlipVertical")
    private val mvpMatrix = FloatArray(16)
    private val lock = Object()
    /**
     * Guarded by lock: set to true by onFrameAvailable and cleared by awaitNewImage.
     */
    private var frameAvailable = false
    /**
     * Four vertices of five floats each, x, y, z then s, t: 20 floats of 4 bytes. Drawn as a
     * strip, they cover clip space from -1 to 1 with texture coordinates from 0 to 1.
     */
    private val vertices = ByteBuffer.allocateDirect(20 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        .put(floatArrayOf(-1f, -1f, 0f, 0f, 0f, 1f, -1f, 0f, 1f, 0f, -1f, 1f, 0f, 0f, 1f, 1f, 1f, 0f, 1f, 1f))

    init {
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        textureId = textures[0]
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST.toFloat())
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
        // Frames that the decoder posts to surface arrive in this texture, and their arrival is
        // reported through the listener set next.
        surfaceTexture = SurfaceTexture(textureId)
        surfaceTexture.setOnFrameAvailableListener(this)
        surface = Surface(surfaceTexture)
        // The camera and projection of VideoSurfaceView, whose quad spans the view as this one spans
        // the frame.
        val viewMatrix = FloatArray(16)
        val projectionMatrix = FloatArray(16)
        Matrix.setLookAtM(viewMatrix, 0, 0f, 0f, -1f, 0f, 0f, 0f, 0f, 1f, 0f)
        Matrix.perspectiveM(projectionMatrix, 0, -90f, 1f, 1f, 100f)
        // projection × view, computed once and uploaded on every draw.
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0)
    }

    /**
     * Waits for the decoder's frame, then latches it into the texture.
     */
    fun awaitNewImage() {
        synchronized(lock) {
            // A deadline of 2500 ms from entry. The loop re-checks the flag after each wake-up and
            // waits only for the time that is left.
            val deadline = System.currentTimeMillis() + TIMEOUT_MS
            while (!frameAvailable) {
                val left = deadline - System.currentTimeMillis()
                // Throws instead of waiting forever when a rendered buffer never delivers a frame.
                if (left <= 0) throw RuntimeException("frame wait timed out")
                lock.wait(left)
            }
            // Cleared under the lock, so each onFrameAvailable accounts for exactly one latched
            // frame.
            frameAvailable = false
        }
        // Runs outside the lock and needs the EGL context to be current, because it updates the GL
        // texture.
        surfaceTexture.updateTexImage()
    }

    /**
     * Can run on a different thread from awaitNewImage, which is why the flag is set under the
     * lock and waiters are woken.
     */
    override fun onFrameAvailable(st: SurfaceTexture) {
        synchronized(lock) {
            frameAvailable = true
            lock.notifyAll()
        }
    }

    fun drawImage(orientation: Int, isFlipVertical: Boolean, isFlipHorizontal: Boolean) {
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        // From float 0: x, y, z. The 20-byte stride skips the two texture floats of each vertex.
        vertices.position(0)
        GLES20.glVertexAttribPointer(aPosition, 3, GLES20.GL_FLOAT, false, 20, vertices)
        GLES20.glEnableVertexAttribArray(aPosition)
        // From float 3, the first s; the same 20-byte stride.
        vertices.position(3)
        GLES20.glVertexAttribPointer(aTextureCoord, 2, GLES20.GL_FLOAT, false, 20, vertices)
        GLES20.glEnableVertexAttribArray(aTextureCoord)
        GLES20.glUniformMatrix4fv(uMVPMatrix, 1, false, mvpMatrix, 0)
        // The orientation is passed to the shader in degrees, as a float.
        GLES20.glUniform1f(uRotation, orientation.toFloat())
        GLES20.glUniform2f(uScale, scaleX, scaleY)
        GLES20.glUniform1i(uFlipHor, if (isFlipHorizontal) 1 else 0)
        GLES20.glUniform1i(uFlipVer, if (isFlipVertical) 1 else 0)
        // Four vertices as a strip make two triangles that fill the viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    /**
     * glDeleteProgram needs the EGL context to be current; the transcode calls this before
     * InputSurface.release.
     */
    fun release() {
        surface.release()
        surfaceTexture.release()
        GLES20.glDeleteProgram(program)
    }

    companion object {
        private const val TIMEOUT_MS = 2500L
    }
}
