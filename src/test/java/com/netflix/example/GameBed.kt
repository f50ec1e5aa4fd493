/*
 * Sets up a Robolectric world for the example game. It starts a backend, writes the backend's URL
 * into the app's manifest metadata under the API URL key for the platform to read, and offers
 * helpers. These helpers launch the game, wait on the main looper, and turn UserAgent callbacks
 * into returned Status values. Closing the bed stops the backend.
 */
package com.netflix.example

import android.os.Bundle
import com.netflix.mediaclient.android.app.Status
import com.netflix.mediaclient.service.InitCallback
import com.netflix.mediaclient.service.NetflixPlatformProvider
import com.netflix.mediaclient.service.deviceauth.ManifestApiEndpointRegistry
import com.netflix.mediaclient.service.user.LoginParams
import com.netflix.mediaclient.service.user.UserAgent
import com.netflix.mediaclient.service.user.UserAgentCallback
import com.netflix.mediaclient.servicemgr.interface_.user.UserProfile
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import standin.backend.Backend
import java.io.Closeable
import java.time.Duration

/** The backend stand-in with the API URL pointed at it, the game, and waits on the main looper. */
class GameBed : Closeable {
    val backend = Backend().start()
    val app = RuntimeEnvironment.getApplication()

    init {
        // The metadata is written at construction, before launchGame builds the activity, so the
        // URL is in place when the platform is created.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply { putString(ManifestApiEndpointRegistry.API_URL_KEY, backend.url) }
    }

    /**
     * A getter, not a stored value, so each call looks up the current platform; it throws while no
     * platform exists, which is the case before launchGame.
     */
    val userAgent: UserAgent get() = NetflixPlatformProvider.getNetflixPlatform()!!.getServiceRegistry().requireAgent(UserAgent::class.java)

    /** Launches the game and waits until every agent of the platform it created is up. */
    fun launchGame(): ActivityController<ExampleGameActivity> = Robolectric.buildActivity(ExampleGameActivity::class.java).setup().also {
        // up turns true on success and on failure alike, so the wait ends once init is answered
        // either way, and a failed init is not reported by launchGame.
        var up = false
        NetflixPlatformProvider.getNetflixPlatform()!!.registerCallback(object : InitCallback {
            override fun onInitSuccess(userAgent: UserAgent?) { up = true }
            override fun onInitFailure(status: Status) { up = true }
        })
        waitFor("platform init") { up }
    }

    /**
     * Polls condition, idling the main looper between checks so posted work runs, and throws
     * IllegalStateException after 15 s, with detail's value added to the message when it is not
     * null.
     */
    fun waitFor(what: String, detail: () -> Any? = { null }, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what ${detail() ?: ""}" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(5)
        }
    }

    /**
     * Runs the main-looper tasks due within duration while advancing the clock; for example,
     * Duration.ofSeconds(60) lets a minute of delayed work fire at once.
     */
    fun idle(duration: Duration) = ShadowLooper.idleMainLooper(duration.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS)

    fun signIn(email: String, password: String): Status = answer { cb ->
        userAgent.loginUser(LoginParams(email, password, null, null, false, 0, null, null, null, listOf("en")),
            object : UserAgentCallback { override fun onLoginComplete(status: Status) = cb(status) })
    }

    fun selectProfile(guid: String, pin: String? = null): Status = answer { cb ->
        userAgent.selectProfile(guid, pin, object : UserAgentCallback {
            override fun onProfileSelectionResult(status: Status, profile: UserProfile?) = cb(status)
        })
    }

    fun signOut(): Status = answer { cb ->
        userAgent.logoutUser(object : UserAgentCallback { override fun onLogoutComplete(status: Status, message: String?) = cb(status) })
    }

    /**
     * Turns a callback API into a blocking call: the callback stores the status, and waitFor spins
     * the looper until it is set, so result is never null when it is returned.
     */
    private fun answer(call: ((Status) -> Unit) -> Unit): Status {
        var result: Status? = null
        call { result = it }
        waitFor("answer") { result != null }
        return result!!
    }

    override fun close() = backend.close()
}
