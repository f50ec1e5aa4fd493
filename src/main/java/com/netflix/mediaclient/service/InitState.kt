package com.netflix.mediaclient.service

import com.netflix.mediaclient.android.app.Status
import com.netflix.nfgsdk.internal.PlatformClientContext

/**
 * The reported start result, and the client context of the platform.
 */
class InitState(val status: Status, val failedAgent: Agent?) {
    companion object {
        @Volatile
        var clientContext: PlatformClientContext? = null
            private set

        fun initialize(clientContext: PlatformClientContext) {
            this.clientContext = clientContext
        }
    }
}
