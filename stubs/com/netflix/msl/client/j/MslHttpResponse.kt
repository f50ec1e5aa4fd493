// Stand-in for the message-security layer's HTTP response, and its per-app locale store.
package com.netflix.msl.client.j

import android.content.Context

/** An HTTP response: status, body, one value per header name. */
class MslHttpResponse(
    val statusCode: Int,
    val data: ByteArray?,
    val headers: Map<String, String>,
    val notModified: Boolean,
) {
    companion object {
        /** The app's locale store. */
        @JvmStatic
        fun localeStore(context: Context): LocaleStore = LocaleStore.of(context)
    }
}
