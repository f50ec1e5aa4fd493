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
        LogoutStoreWriter(StoreLocator(context, context.packageName), blob).write()
    }

    /** The latest shared logout another game wrote into this game's store, or null. */
    fun readLogoutStore(): LogoutStoreBlob? = read(StoreLocator.COLUMN_LOGOUT, LogoutStoreBlob::class.java)

    private fun <T> read(column: String, type: Class<T>): T? {
        val json = NgpStoreProvider.read(context, column) ?: return null
        return try {
            GsonUtil.getGson().fromJson(json, type)
        } catch (e: Exception) {
            Log.w(TAG, "Unreadable $column record: $json")
            null
        }
    }

    /** Writes [blob] into the stores of the other games. */
    fun writeDeviceIdStore(blob: NgpDeviceIdStoreBlob) {
        DeviceIdStoreWriter(StoreLocator(context, context.packageName), blob).write()
    }

    /** The device id another game shared into this game's store, or null. */
    fun readDeviceIdStore(): NgpDeviceIdStoreBlob? = read(StoreLocator.COLUMN_DEVICE_ID, NgpDeviceIdStoreBlob::class.java)

    companion object {
        private const val TAG = "nf_ngpStore"
    }
}
