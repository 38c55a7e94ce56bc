/*
 * Empty common parent for activities, adding nothing to AppCompatActivity.
 */
package com.prividex.trim.rotatevideo.screen

import androidx.appcompat.app.AppCompatActivity

abstract class BaseAcvitity : AppCompatActivity()
