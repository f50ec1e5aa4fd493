package com.netflix.nfgsdk.internal.storage

import android.content.Context
import android.net.Uri
import java.util.concurrent.Executor

/**
 * Base of the writers into all store providers: the executor, the context, the store Uris and the
 * caller's name, all from the store locator.
 */
abstract class StoreWriterBase(private val store: StoreLocator) {
    @JvmField
    protected val executor: Executor = store.executor

    protected fun context(): Context = store.context

    protected fun storeUris(): List<Uri> = store.storeUris()

    protected fun callerName(): String = store.caller
}
