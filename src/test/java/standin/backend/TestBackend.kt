package standin.backend

import android.content.Context
import android.os.Bundle
import com.netflix.mediaclient.service.deviceauth.ManifestApiEndpointRegistry
import org.robolectric.Shadows.shadowOf

/** Starts the backend stand-in and points the SDK's API URL setting (manifest meta-data) at it. */
object TestBackend {
    fun start(context: Context, store: Store = Store()): Backend = Backend(store).start().also { pointApiUrlAt(context, it.url) }

    fun pointApiUrlAt(context: Context, url: String) {
        val info = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo
        (info.metaData ?: Bundle().also { info.metaData = it }).putString(ManifestApiEndpointRegistry.API_URL_KEY, url)
    }
}
