package com.netflix.nfgsdk.internal

import android.content.Context

/**
 * What the game gives the platform: its application context and the launcher of the SDK screens.
 */
class PlatformClientContext(context: Context, private val uiLauncher: GameAppContext) {
    val applicationContext: Context = context.applicationContext ?: context

    /** Starts the SDK screens (sign-in, profile gate, app update). */
    fun gameAppContext(): GameAppContext = uiLauncher
}
