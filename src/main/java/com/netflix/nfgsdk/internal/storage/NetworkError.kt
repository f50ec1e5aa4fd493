package com.netflix.nfgsdk.internal.storage

import android.content.Context
import android.net.Uri
import java.util.concurrent.Executor

/**
 * Base of the writers into all store providers: the executor, the context, the store Uris and the
 * caller's name, all from the store locator.
 */
abstract class NetworkError(private val store: NoConnectionError) {
    @JvmField
    protected val JSONException: Executor = store.executor

    protected fun JSONException(): Context = store.context

    protected fun ParseError(): List<Uri> = store.storeUris()

    protected fun AuthFailureError(): String = store.caller
}
