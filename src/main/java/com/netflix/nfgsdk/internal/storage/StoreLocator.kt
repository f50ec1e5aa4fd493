package com.netflix.nfgsdk.internal.storage

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Where the shared stores are: the store providers of the other installed games (providers that
 * answer STORE_ACTION in another package), the executor writes run on, and the caller's name.
 */
class StoreLocator @JvmOverloads constructor(
    context: Context,
    val caller: String,
    val executor: Executor = WRITES
) {
    val context: Context = context.applicationContext ?: context

    fun storeUris(): List<Uri> =
        context.packageManager.queryIntentContentProviders(Intent(STORE_ACTION), 0)
            .mapNotNull { it.providerInfo }
            .filter { it.packageName != context.packageName && it.authority != null }
            .map { Uri.Builder().scheme("content").authority(it.authority.split(';')[0]).build() }

    companion object {
        const val STORE_ACTION = "com.netflix.nfgsdk.action.NGP_STORE"
        const val COLUMN_LOGOUT = "logout"
        const val COLUMN_DEVICE_ID = "deviceId"

        /** One background thread for every store write of the process. */
        private val WRITES: Executor = Executors.newSingleThreadExecutor { Thread(it, "ngp-store").apply { isDaemon = true } }
    }
}
