package com.netflix.mediaclient.service.deviceauth

import android.content.Context
import com.netflix.nfgsdk.internal.PlatformClientContext
import java.util.UUID

/** The device authentication agent ("deviceAuth"): holds this install's ESN, which direct requests carry. */
class DeviceAuthAgent(clientContext: PlatformClientContext) : com.netflix.mediaclient.service.AgentImpl(clientContext, emptyList()) {
    @Volatile
    private var esn: String? = null

    override fun agentName(): String = "deviceAuth"

    override fun doInit() {
        getEsn()
        onInitComplete(com.netflix.mediaclient.android.app.SdkStatuses.OK)
    }

    /** The ESN, made once per install and kept. */
    @Synchronized
    fun getEsn(): String = esn ?: run {
        val prefs = appContext.getSharedPreferences("nf_device_auth", Context.MODE_PRIVATE)
        prefs.getString(ESN_KEY, null) ?: ("NFGSDK-ANDROID-" + UUID.randomUUID().toString().uppercase()).also {
            prefs.edit().putString(ESN_KEY, it).apply()
        }
    }.also { esn = it }

    companion object {
        private const val ESN_KEY = "esn"
    }
}
