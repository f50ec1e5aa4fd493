/*
 * Brings up a test game with the platform started and a user signed in, for the UI tests to share.
 * The constructor starts the backend on the store, builds and sets up a game activity, and gets
 * the SDK from it. It then blocks until the platform reports that initialization succeeded and
 * logs in the store's first account. If that account's primary profile is not current, it selects
 * it. Each wait goes through await, which runs the main looper while the backend answers on its
 * own threads; close stops only the backend.
 */
package com.netflix.mediaclient.ui.menu

import android.app.Application
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.netflix.android.api.netflixsdk.NetflixSdk
import com.netflix.android.api.netflixsdk.NetflixSdkProvider
import com.netflix.mediaclient.android.app.Status
import com.netflix.mediaclient.service.InitCallback
import com.netflix.mediaclient.service.NetflixPlatformProvider
import com.netflix.mediaclient.service.ServiceRegistry
import com.netflix.mediaclient.service.user.LoginParams
import com.netflix.mediaclient.service.user.UserAgent
import com.netflix.mediaclient.service.user.UserAgentCallback
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.backend.Backend
import standin.backend.Store
import standin.backend.TestBackend
import java.io.Closeable
import java.time.Duration

/**
 * A game activity with the SDK on the backend stand-in once the platform is up, and the store's
 * first account signed in through the user agent on its primary profile.
 */
class SignedInGame(val store: Store) : Closeable {
    val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The backend starts before the activity and the SDK are created, so anything they request
     * during setup can be answered.
     */
    val backend: Backend = TestBackend.start(app, store)
    val game: ActivityController<GameActivity> = Robolectric.buildActivity(GameActivity::class.java).setup()
    val sdk: NetflixSdk = NetflixSdkProvider.createNetflixSdkComponentProvider(game.get()).getNetflixSdk()
    val registry: ServiceRegistry
    val userAgent: UserAgent

    init {
        val platform = NetflixPlatformProvider.getNetflixPlatform()!!
        // The callback sets this value and the await loop reads it, with a null value meaning
        // initialization is not done yet.
        var ready: UserAgent? = null
        platform.registerCallback(object : InitCallback {
            override fun onInitSuccess(userAgent: UserAgent?) {
                ready = userAgent
            }

            // A failed initialization ends the test at once instead of waiting for the timeout.
            override fun onInitFailure(status: Status) = fail("platform init failed: $status")
        })
        await { ready != null }
        registry = platform.getServiceRegistry()
        userAgent = ready!!
        val account = store.accounts.first()
        var login: Status? = null
        userAgent.loginUser(
            LoginParams(account.email!!, account.password, null, null, false, 0, null, null, null, listOf("en")),
            object : UserAgentCallback {
                override fun onLoginComplete(status: Status) {
                    login = status
                }
            })
        await { login != null }
        assertTrue("sign-in failed: $login", login!!.AuthFailureError())
        val primary = account.primaryProfile.guid
        // The profile is selected only when login did not already make the primary profile
        // current, so later tests can count on it.
        if (userAgent.currentProfileGuid != primary) {
            userAgent.selectProfile(primary, null, object : UserAgentCallback {})
            await { userAgent.currentProfileGuid == primary }
        }
    }

    override fun close() {
        backend.close()
    }

    class GameActivity : AppCompatActivity()

    companion object {
        /**
         * Runs the main looper, its clock 10 ms a turn, until [condition] holds; the backend
         * answers on its own threads.
         */
        fun await(condition: () -> Boolean) {
            // The limit is measured in real time, not looper time, because the backend's threads
            // run on the wall clock.
            val end = System.currentTimeMillis() + 10_000
            // A condition that already holds returns at once without moving the looper.
            while (!condition()) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                if (System.currentTimeMillis() > end) fail("timed out")
                // The short sleep gives the backend's threads time to answer between looper turns.
                Thread.sleep(5)
            }
        }
    }
}
