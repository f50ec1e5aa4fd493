package com.netflix.mediaclient.service

import android.os.Handler
import com.netflix.nfgsdk.internal.storage.NgpStoreApi

/**
 * What agents and SDK parts reach through the platform: the agents and the shared services.
 */
interface AgentRepository {
    /** The registered agent of [clazz]; throws IllegalStateException when there is none. */
    fun <T : Agent> requireAgent(clazz: Class<T>): T

    /** The registered agent named [name], or null. */
    fun getAgentByName(name: String): Agent?

    /** The shared store of the games on this device. */
    fun getNgpStore(): NgpStoreApi

    /** Handler of the thread the platform runs on. */
    fun getMainHandler(): Handler

    /** Foreground/background state of the app. */
    fun getForegroundTracker(): com.netflix.mediaclient.android.app.AppStateTracker

    /** Shown/hidden events of the SDK screens. */
    fun getUiVisibilityEvents(): com.netflix.nfgsdk.b.SdkUiEventSource
}
