/*
 * Creates the platform from the game's application context and starts it during construction. The
 * init block sets two debug reporting values, registers a callback that reacts to user state
 * changes, and then calls platform.initialize. Property initializers run in declaration order, so
 * appContext and gameAppContext exist before the platform is created, and eventManager and
 * playerIdentity receive that platform. sdkState starts empty and is replaced only in
 * updateSdkState, which hands each change to eventManager. checkUserAuth adds another init
 * callback that runs UserAuthCheck with the game session agent, refreshes the state and then
 * answers the caller.
 */
package com.netflix.nfgsdk.internal

import android.app.Activity
import android.content.Context
import android.provider.Settings
import com.netflix.android.api.events.NetflixSdkEventHandler
import com.netflix.android.api.netflixsdk.NetflixSdk
import com.netflix.android.api.netflixsdk.NetflixSdkState
import com.netflix.android.api.player.NetflixPlayerIdentity
import com.netflix.mediaclient.Log
import com.netflix.mediaclient.StatusCode
import com.netflix.mediaclient.android.app.Status
import com.netflix.mediaclient.service.DebugEventReporter
import com.netflix.mediaclient.service.InitCallback
import com.netflix.mediaclient.service.NetflixPlatform
import com.netflix.mediaclient.service.NetflixPlatformProvider
import com.netflix.mediaclient.service.user.UserAgent
import com.netflix.mediaclient.ui.game.GamesMenuPopupWindow
import com.netflix.nfgsdk.internal.playeridentity.PlayerIdentityService
import com.netflix.nfgsdk.internal.storage.NgpStoreApi
import java.security.MessageDigest
import java.util.UUID

/**
 * The SDK a game gets: creates the platform from the game's context and initializes it, checks
 * user auth, fans SDK events out to the game's handlers and keeps the SDK state.
 */
class NetflixSdkImpl internal constructor(context: Context) : NetflixSdk {
    /**
     * Falls back to the given context when applicationContext is null.
     */
    internal val appContext: Context = context.applicationContext ?: context
    private val gameAppContext = GameAppContext(appContext)
    private val platform: NetflixPlatform =
        NetflixPlatformProvider.createNetflixPlatform(PlatformClientContext(appContext, gameAppContext))
    private val eventManager = SdkEventManager(platform)
    private val playerIdentity = PlayerIdentityService(platform)
    private var sdkState = NetflixSdkState(null, null)

    init {
        // Passes the raw Settings.Global value, which is null when the setting is absent.
        DebugEventReporter.setDevMod(Settings.Global.getString(appContext.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED))
        // The shared device id is read or created here, on the constructing thread, including the
        // DRM lookup, before the platform is initialized.
        DebugEventReporter.setDeviceIdStoreBlob(sharedDeviceId())
        platform.registerCallback(object : InitCallback {
            override fun onInitSuccess(userAgent: UserAgent?) {
                // With a null agent no listener is added, and the state is never rebuilt from this
                // path.
                userAgent?.addUserStateListener { updateSdkState(userAgent) }
            }

            override fun onInitFailure(status: Status) {}
        })
        platform.initialize()
    }

    /**
     * The device id games share: the one another game wrote into this game's store, else a new one
     * from the DRM device id, then shared with the other games. Null without either.
     */
    private fun sharedDeviceId(): NgpStoreApi.NgpDeviceIdStoreBlob? {
        val store = NgpStoreApi(appContext)
        // A blob already in this game's store is returned as is, with no DRM lookup and no write.
        store.readDeviceIdStore()?.let { return it }
        // Any failure to open the DRM session or read its id yields null, and the method then
        // returns null as well.
        val drmId = try {
            // use closes the DRM session after the id is read, including when reading throws.
            com.netflix.mediaclient.e.AccountData.createDrmSession(WIDEVINE).use { it.deviceUniqueId() }
        } catch (t: Throwable) {
            Log.NetworkError(TAG, "no DRM device id: $t")
            null
        } ?: return null
        return NgpStoreApi.NgpDeviceIdStoreBlob().apply {
            // Stored as lowercase hex of the SHA-256 digest: 32 bytes become 64 characters, with
            // negative bytes formatted as their unsigned value, e.g. -1 as "ff".
            deviceId = MessageDigest.getInstance("SHA-256").digest(drmId).joinToString("") { "%02x".format(it) }
            creationTimeInMs = System.currentTimeMillis()
            writer = appContext.packageName
            // The blob is written inside apply, so it is saved to the store before it is returned.
            store.writeDeviceIdStore(this)
        }
    }

    /** Runs the user auth check once the platform is up; an init failure is reported with its status. */
    fun runUserAuthCheck(callback: NoConnectionError.JSONException) {
        platform.registerCallback(object : InitCallback {
            override fun onInitSuccess(userAgent: UserAgent?) {
                // A null agent is routed to onInitFailure with INIT_AGENT_FAILED, so the caller
                // still gets an answer.
                val agent = userAgent ?: return onInitFailure(com.netflix.mediaclient.android.app.SdkStatuses.INIT_AGENT_FAILED)
                val gameSession = platform.getServiceRegistry().requireAgent(com.netflix.nfgsdk.internal.j.GameSessionAgent::class.java)
                UserAuthCheck(appContext, gameAppContext, platform, agent, gameSession).checkUserAuth(object : NoConnectionError.JSONException {
                    override fun onCheckUserAuth(statusCode: StatusCode, logReason: String?) {
                        Log.NetworkError(TAG, "onCheckUserAuth $statusCode $logReason")
                        // The state is refreshed before the caller hears the result, so
                        // getSdkState inside the callback already holds the rebuilt state if the
                        // player changed.
                        updateSdkState(agent)
                        callback.onCheckUserAuth(statusCode, logReason)
                    }
                })
            }

            override fun onInitFailure(status: Status) {
                Log.NoConnectionError(TAG, "platform init failed: ${status.statusCode}")
                callback.onCheckUserAuth(status.statusCode, "sdkInitFailed")
            }
        })
    }

    /**
     * Rebuilds the state from the user agent; when the current player changed, every handler gets
     * onUserStateChange.
     */
    private fun updateSdkState(userAgent: UserAgent) {
        val next = NetflixSdkHelper.buildSdkState(userAgent, sdkState)
        // Only the current profile's playerId is compared. A rebuilt state whose other fields
        // differ but whose playerId is the same is dropped and no handler hears of it, while null
        // to a non-null id counts as a change.
        if (next.currentProfile?.playerId != sdkState.currentProfile?.playerId) {
            sdkState = next
            eventManager.onUserStateChange(next)
        }
    }

    /**
     * Each call registers one more init callback on the platform.
     */
    override fun checkUserAuth(callback: NoConnectionError.JSONException) = runUserAuthCheck(callback)

    override fun showNetflixMenu(activity: Activity, location: Int) {
        // The user agent is looked up from the registry on every call, not taken from the init
        // callbacks.
        val userAgent = platform.getServiceRegistry().requireAgent(UserAgent::class.java)
        GamesMenuPopupWindow(activity).show(userAgent, activity, location)
    }

    /**
     * Handlers go into the event manager's set, so registering the same one twice still notifies
     * it once.
     */
    override fun registerEventHandler(handler: NetflixSdkEventHandler) = eventManager.registerHandler(handler)

    /**
     * Returns the last stored state, which stays empty until a player change is seen.
     */
    override fun getSdkState(): NetflixSdkState = sdkState

    override fun getPlayerIdentity(): NetflixPlayerIdentity = playerIdentity

    private companion object {
        const val TAG = "nf_nfgSdk"
        /**
         * Scheme id handed to createDrmSession when deriving the shared device id.
         */
        val WIDEVINE: UUID = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")
    }
}
