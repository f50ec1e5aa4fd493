package com.netflix.nfgsdk.internal.storage

import android.content.Context
import com.netflix.mediaclient.Log
import com.netflix.mediaclient.util.GsonUtil

/**
 * The records games share through their stores: the shared logout (a sign-out in one game signs
 * the user out of the others) and the device id.
 */
class NgpStoreApi(context: Context) {
    private val context: Context = context.applicationContext ?: context

    /** A sign-out that other games follow: when it happened and which package wrote it. */
    class LogoutStoreBlob {
        @JvmField var sharedSignOutTime: Long = 0
        @JvmField var creationTimeInMs: Long = 0
        @JvmField var writer: String? = null
    }

    class NgpDeviceIdStoreBlob {
        @JvmField var deviceId: String? = null
        @JvmField var creationTimeInMs: Long = 0
        @JvmField var writer: String? = null
    }

    /** Writes [blob] into the stores of the other games. */
    fun writeLogoutStore(blob: LogoutStoreBlob) {
        LogoutStoreWriter(NoConnectionError(context, context.packageName), blob).write()
    }

    /** The latest shared logout another game wrote into this game's store, or null. */
    fun readLogoutStore(): LogoutStoreBlob? {
        val json = NgpStoreProvider.read(context, NoConnectionError.COLUMN_LOGOUT) ?: return null
        return try {
            GsonUtil.getGson().fromJson(json, LogoutStoreBlob::class.java)
        } catch (e: Exception) {
            Log.w(TAG, "Unreadable logout record: $json")
            null
        }
    }

    companion object {
        private const val TAG = "nf_ngpStore"
    }
}
