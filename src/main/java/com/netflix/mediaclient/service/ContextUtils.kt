package com.netflix.mediaclient.service

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.netflix.nfgsdk.internal.PlatformClientContext

object ContextUtils {
    /** True when the activity behind [context] is finishing or destroyed. */
    @JvmStatic
    fun isActivityFinishing(context: Context?): Boolean {
        var c = context
        while (c is ContextWrapper && c !is Activity) c = c.baseContext
        val activity = c as? Activity ?: return false
        return activity.isFinishing || activity.isDestroyed
    }

    /** The client context of the platform, once one was created. */
    @JvmStatic
    fun getClientContext(): PlatformClientContext? = InitState.clientContext
}
