/*
 * Presenter contract with a single onStop hook for screens.
 */
package com.prividex.trim.rotatevideo.screen

interface BasePresenter {
    fun onStop()
}
