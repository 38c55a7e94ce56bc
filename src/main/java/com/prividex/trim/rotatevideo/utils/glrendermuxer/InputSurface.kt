/*
 * Sets up, once at construction, an EGL display, a context and a window surface on the Surface it
 * is given, and throws if EGL cannot be initialised. The caller must call makeCurrent on its
 * drawing thread before any GL work, including creating an OutputSurface. For each frame it then
 * draws, calls setPresentationTime and then swapBuffers. release tears everything down and also
 * releases the Surface passed in.
 */
package com.prividex.trim.rotatevideo.utils.glrendermuxer

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLExt
import android.view.Surface

/**
 * A recordable GLES 2 EGL context with a window surface on the encoder's input Surface: what is
 * drawn while it is current becomes the encoder's next frame at swapBuffers.
 */
class InputSurface(private val surface: Surface) {
    /**
     * The default display, fetched once; every later EGL call in this class goes through this
     * handle.
     */
    private val eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
    private val eglContext: android.opengl.EGLContext
    private val eglSurface: android.opengl.EGLSurface

    init {
        val version = IntArray(2)
        // The version array receives the major number at index 0 and the minor at index 1. On
        // failure nothing else is created and the constructor throws.
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            throw RuntimeException("unable to initialize EGL14")
        }
        // Key/value pairs ending in EGL_NONE: 8 bits each for red, green and blue, GLES 2
        // rendering, and the recordable flag so the window surface can feed a video encoder.
        val attribs = intArrayOf(
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE
        )
        val configs = arrayOfNulls<EGLConfig>(1)
        // Asks for at most one match, and only configs[0] is used, so the context and the surface
        // are created from the same config.
        EGL14.eglChooseConfig(eglDisplay, attribs, 0, configs, 0, 1, IntArray(1), 0)
        // A GLES 2 context that shares nothing with any other context (EGL_NO_CONTEXT).
        eglContext = EGL14.eglCreateContext(
            eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0
        )
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], surface, intArrayOf(EGL14.EGL_NONE), 0)
    }

    /**
     * Binds the context to the calling thread for both drawing and reading; GL calls made on other
     * threads do not reach this surface.
     */
    fun makeCurrent() {
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)
    }

    fun releaseEGLContext() {
        EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
    }

    /**
     * The time is in nanoseconds and stamps the frame posted by the next swapBuffers, so it must
     * be set before that call. The transcode passes presentationTimeUs × 1000.
     */
    fun setPresentationTime(nsecs: Long) {
        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, nsecs)
    }

    fun swapBuffers(): Boolean = EGL14.eglSwapBuffers(eglDisplay, eglSurface)

    /**
     * The surface and the context are destroyed first, then the thread's binding, then the
     * display, and last the encoder's input Surface.
     */
    fun release() {
        EGL14.eglDestroySurface(eglDisplay, eglSurface)
        EGL14.eglDestroyContext(eglDisplay, eglContext)
        EGL14.eglReleaseThread()
        EGL14.eglTerminate(eglDisplay)
        surface.release()
    }

    companion object {
        /**
         * EGLExt.EGL_RECORDABLE_ANDROID, which the SDK names only from API 26.
         */
        private const val EGL_RECORDABLE_ANDROID = 0x3142
    }
}
