/*
 * Shows a MediaPlayer's video in a GLSurfaceView by sending its frames into an external OES
 * texture and drawing that texture on a quad, with a scale, a rotation and two flip flags as
 * shader uniforms. The view holds the settings callers may change (ratioVideo, rotate, flip flags)
 * and the scale sX/sY that the renderer recomputes every frame; all are read on the GL thread.
 * onSurfaceCreated makes the texture and gives the player a Surface over it, onFrameAvailable
 * flags new frames, onSurfaceChanged builds the VideoGL quad and program for the viewport size,
 * and onDrawFrame latches the newest frame and draws through VideoGL.
 */
package com.alletro.screenrecorder.gl

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.view.Surface
import com.prividex.trim.rotatevideo.R
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

@SuppressLint("ViewConstructor")
class VideoSurfaceView(context: Context, mp: MediaPlayer, ratioVideo: Float, rotate: Float, orientation: Int) :
    GLSurfaceView(context) {
    lateinit var renderer: VideoRender
    var ratioVideo = 0f

    var rotate = 0f
    /**
     * Only the values 90 and 270 switch the scale branch in onDrawFrame; any other value takes the
     * unrotated branch, while setUniform adds it to the rotation.
     */
    private var orientation = 0
    /**
     * Scale sent to the uScale uniform; onDrawFrame overwrites both every frame, so a value set
     * from outside lasts only until the next frame.
     */
    var sX = 0f
    var sY = 0f

    /**
     * Chooses between the two scale tables in onDrawFrame: below 1 picks the first, 1 or more the
     * second; init sets it to 1.
     */
    var ratioVideoNormal = 0f

    private lateinit var mp: MediaPlayer

    var isFlipVertical = false
    var isFlipHorizontal = false

    init {
        this.ratioVideo = ratioVideo
        this.rotate = rotate
        this.orientation = orientation

        sX = 1f
        sY = 1f
        ratioVideoNormal = 1f
        // A GLES 2 context with 8-bit RGBA, a 16-bit depth buffer and no stencil; the window
        // format matches the 8-bit RGBA config.
        setEGLContextClientVersion(2)
        setEGLConfigChooser(8, 8, 8, 8, 16, 0)
        holder.setFormat(PixelFormat.RGBA_8888)
        setZOrderOnTop(false)
        this.mp = mp
        renderer = VideoRender(context)
        setRenderer(renderer)
        // The player is handed over after setRenderer; it has to be in place before
        // onSurfaceCreated runs, since that method dereferences it.
        renderer.setMediaPlayer(mp)
    }

    inner class VideoRender(private val context: Context) : Renderer, SurfaceTexture.OnFrameAvailableListener {
        private var textureId = 0
        private var surface: SurfaceTexture? = null
        private var mp: MediaPlayer? = null
        /**
         * Set by onFrameAvailable on the thread that delivers frames and cleared by onDrawFrame on
         * the GL thread; both sides hold the renderer's lock.
         */
        private var updateSurface = false
        fun setMediaPlayer(mp: MediaPlayer?) {
            this.mp = mp
        }

        private val projectionMatrix = FloatArray(16)
        private val viewMatrix = FloatArray(16)
        /**
         * The camera sits at z = -1 and looks at the origin, where the quad lies, so the quad is
         * at distance 1.
         */
        private var eyeZ = -1f

        private var MAXCOORDX = 1f
        private var MAXCOORDY = 1f
        /**
         * A magnitude of 90 gives tan(45°) = 1, so at distance 1 the view spans ±1 in y and ±ratio
         * in x, exactly the quad from initVerticesData; the negative sign makes perspectiveM's
         * factor -1, which flips both x and y.
         */
        private val fovY = -90f
        var videoGL: VideoGL? = null
        override fun onDrawFrame(glUnused: GL10) {
            val ratioVideo = this@VideoSurfaceView.ratioVideo
            // Picks sX and sY from ratioVideo, the viewport half-width MAXCOORDX (1 until
            // onSurfaceChanged), orientation and ratioVideoNormal. Example: a 1080x1920 viewport
            // gives MAXCOORDX 0.5625; with ratioVideoNormal 1, orientation 0 and ratioVideo 2, the
            // last branch gives sX 1 and sY 1 / (2 / 0.5625) = 0.28125.
            if (ratioVideoNormal < 1) {
                if (orientation == 90 || orientation == 270) {
                    if (ratioVideo > 1) {
                        sX = 1f
                        sY = 1 / (ratioVideo / MAXCOORDX)
                    } else {
                        sY = ratioVideo / MAXCOORDX
                        sX = 1f
                    }
                } else {
                    if (ratioVideo > 1) {
                        sY = 1f
                        sX = 1 / ratioVideo * MAXCOORDX
                    } else {
                        sX = ratioVideo / MAXCOORDX
                        sY = 1f
                    }
                }
            } else {
                if (orientation == 90 || orientation == 270) {
                    if (ratioVideo > 1) {
                        sY = 1f
                        sX = 1 / (ratioVideo / MAXCOORDX)
                    } else {
                        // Equal to ratioVideo / MAXCOORDX; for example ratioVideo 0.5 with
                        // MAXCOORDX 0.5625 gives about 0.889.
                        sX = 1f / (1f / ratioVideo) / MAXCOORDX
                        sY = 1f
                    }
                } else {
                    if (ratioVideo > 1) {
                        sX = 1f
                        sY = 1 / (ratioVideo / MAXCOORDX)
                    } else {
                        sY = 1f / (1f / ratioVideo) / MAXCOORDX
                        sX = 1f
                    }
                }
            }
            Matrix.setLookAtM(viewMatrix, 0, 0f, 0f, eyeZ, 0f, 0f, 0f, 0f, 1f, 0f)
            // updateTexImage latches the newest decoded frame into textureId; it must run on the
            // thread that owns the GL context, and it runs only when a frame has arrived since the
            // last draw.
            synchronized(this) {
                if (updateSurface) {
                    surface!!.updateTexImage()
                    updateSurface = false
                }
            }
            GLES20.glClearColor(0f, 0f, 0f, 1f)
            GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT or GLES20.GL_COLOR_BUFFER_BIT)
            // The model matrix is identity, so the result is projection × view.
            val modelMatrix = FloatArray(16)
            Matrix.setIdentityM(modelMatrix, 0)
            val mvpMatrix = FloatArray(16)
            Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, modelMatrix, 0)
            Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, mvpMatrix, 0)

            if (videoGL != null) {
                videoGL!!.useProgram()
            }
            if (videoGL != null) {
                videoGL!!.bindDataAttribute()
            }
            // Only nullness of curTime matters: with no player the texture binding and uniforms
            // are skipped, while a failing currentPosition counts as 0 and still lets them be set.
            var curTime: Float?
            try {
                curTime = if (mp != null) mp!!.currentPosition / 1000f else null
            } catch (e: Exception) {
                curTime = 0f
            }
            if (curTime != null) {
                if (videoGL != null) {
                    videoGL!!.setUniform(mvpMatrix, textureId)
                }
            }
            if (videoGL != null) {
                videoGL!!.onDraw()
            }
        }

        override fun onSurfaceChanged(glUnused: GL10, width: Int, height: Int) {
            // Example: 1080x1920 gives ratio 0.5625, so the quad spans ±0.5625 in x and ±1 in y,
            // matching the projection set below.
            val ratio = width.toFloat() / height

            MAXCOORDX = MAXCOORDY * ratio
            // Every size change builds a new VideoGL with fresh vertex data and its program, which
            // each frame then uses.
            videoGL = VideoGL()
            if (videoGL != null) {
                videoGL!!.initVerticesData(
                    MAXCOORDX,
                    MAXCOORDY
                )
                videoGL!!.creatProgram(
                        RawReader.readTFfromRes(context, R.raw.vertex_shader),
                        RawReader.readTFfromRes(context, R.raw.fragment_shader)
                )
            }
            Matrix.perspectiveM(projectionMatrix, 0, fovY, ratio, 1f, 100f)
        }

        override fun onSurfaceCreated(glUnused: GL10, config: EGLConfig) {
            // SurfaceTexture needs an external OES texture to receive decoder frames; the filters
            // here apply to that target.
            val texture = IntArray(1)
            GLES20.glGenTextures(1, texture, 0)
            textureId = texture[0]
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
            GLES20.glTexParameterf(
                GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_NEAREST.toFloat()
            )
            GLES20.glTexParameterf(
                GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR.toFloat()
            )
            // The SurfaceTexture is kept in the field so frames keep arriving, and
            // onFrameAvailable flags each one. One from an earlier surface is released once the
            // player draws into the new one.
            val previous = surface
            surface = SurfaceTexture(textureId)
            surface!!.setOnFrameAvailableListener(this)
            val surface = Surface(surface)
            mp!!.setSurface(surface)
            previous?.release()
            mp!!.setScreenOnWhilePlaying(true)
            // Drops this Surface object's own reference; the SurfaceTexture in the field stays
            // live.
            surface.release()
            // Any flag raised up to this point is dropped; the next onFrameAvailable sets it
            // again.
            synchronized(this) { updateSurface = false }
        }

        @Synchronized
        override fun onFrameAvailable(surfaceTexture: SurfaceTexture) {
            updateSurface = true
        }
    }

    /**
     * One quad and its linked program; initVerticesData and creatProgram both have to run before
     * bindDataAttribute, setUniform and onDraw, and onSurfaceChanged runs both.
     */
    inner class VideoGL {
        private var program = 0
        private var uMVPMatrixHandle = 0
        private var uRotation = 0
        private var uScale = 0
        private var uFlipHor = 0
        private var uFlipVer = 0
        private var aPositionHandle = 0
        private var aTextCoordHandle = 0
        private lateinit var verticesData: FloatArray
        private lateinit var triangleVertices: FloatBuffer
        fun initVerticesData(maxcoordx: Float, maxcoordY: Float) {
            // Four vertices of x, y, z, u, v covering ±maxcoordx by ±maxcoordY at z 0, ordered
            // bottom-left, bottom-right, top-left, top-right so GL_TRIANGLE_STRIP draws two
            // triangles; texture (0,0) sits at the bottom-left corner.
            verticesData = floatArrayOf(
                -maxcoordx,
                -maxcoordY,
                0f,
                0f,
                0f,
                maxcoordx,
                -maxcoordY,
                0f,
                1f,
                0f,
                -maxcoordx,
                maxcoordY,
                0f,
                0f,
                1f,
                maxcoordx,
                maxcoordY,
                0f,
                1f,
                1f
            )
            // A direct buffer in native byte order, which glVertexAttribPointer reads from native
            // memory: 20 floats × 4 = 80 bytes.
            triangleVertices =
                ByteBuffer.allocateDirect(verticesData.size * FLOAT_SIZE_BYTES).order(
                        ByteOrder.nativeOrder()
                ).asFloatBuffer()
            triangleVertices.put(verticesData).position(0)
        }


        fun creatProgram(vertex: String, fragment: String) {
            program = ShaderHelper.creatProgram(vertex, fragment)
            // 0 means glCreateProgram failed; the handles then stay 0.
            if (program == 0) {
                return
            }
            aPositionHandle = GLES20.glGetAttribLocation(program, A_POSITION)
            aTextCoordHandle = GLES20.glGetAttribLocation(program, A_TEXTCOORD)
            uMVPMatrixHandle = GLES20.glGetUniformLocation(program, U_MVPMATRIX)
            uRotation = GLES20.glGetUniformLocation(program, U_ROTATION)
            uScale = GLES20.glGetUniformLocation(program, U_SCALE)
            uFlipHor = GLES20.glGetUniformLocation(program, U_FLIP_HOR)
            uFlipVer = GLES20.glGetUniformLocation(program, U_FLIP_VER)
        }

        fun useProgram() {
            GLES20.glUseProgram(program)
        }

        fun bindDataAttribute() {
            // With a client-side buffer, glVertexAttribPointer reads from the buffer's current
            // position, so it is set to float 0 for position and float 3 for UV before each call;
            // the 20-byte stride then steps one vertex at a time.
            triangleVertices.position(TRIANGLE_VERTICES_DATA_POS_OFFSET)
            GLES20.glVertexAttribPointer(
                aPositionHandle,
                3,
                GLES20.GL_FLOAT,
                false,
                TRIANGLE_VERTICES_DATA_STRIDE_BYTES,
                triangleVertices
            )
            GLES20.glEnableVertexAttribArray(aPositionHandle)
            triangleVertices.position(TRIANGLE_VERTICES_DATA_UV_OFFSET)
            GLES20.glVertexAttribPointer(
                aTextCoordHandle,
                2,
                GLES20.GL_FLOAT,
                false,
                TRIANGLE_VERTICES_DATA_STRIDE_BYTES,
                triangleVertices
            )
            GLES20.glEnableVertexAttribArray(aTextCoordHandle)
        }

        fun setUniform(matrix: FloatArray, textureId: Int) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
            GLES20.glUniformMatrix4fv(uMVPMatrixHandle, 1, false, matrix, 0)
            // The rotation uniform is the sum of rotate and orientation, e.g. rotate 90 with
            // orientation 270 gives 360.
            GLES20.glUniform1f(uRotation, rotate + orientation)
            GLES20.glUniform2f(uScale, sX, sY)
            GLES20.glUniform1i(uFlipHor, if (isFlipHorizontal) 1 else 0)
            GLES20.glUniform1i(uFlipVer, if (isFlipVertical) 1 else 0)
        }

        fun onDraw() {
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            // glFinish blocks until the draw completes before onDrawFrame returns.
            GLES20.glFinish()
        }
    }

    companion object {
        private const val FLOAT_SIZE_BYTES = 4
        private const val A_POSITION = "aPosition"
        private const val A_TEXTCOORD = "aTextureCoord"
        private const val U_MVPMATRIX = "uMVPMatrix"
        private const val U_ROTATION = "uRotation"
        private const val U_SCALE = "uScale"
        private const val U_FLIP_HOR = "isFlipHorizontal"
        private const val U_FLIP_VER = "isFlipVertical"

        /**
         * The offsets count floats because they are FloatBuffer positions; the stride counts
         * bytes: 5 floats × 4 = 20.
         */
        private const val TRIANGLE_VERTICES_DATA_POS_OFFSET = 0
        private const val TRIANGLE_VERTICES_DATA_UV_OFFSET = 3
        private const val TRIANGLE_VERTICES_DATA_STRIDE_BYTES = (3 + 2) * FLOAT_SIZE_BYTES
    }
}
