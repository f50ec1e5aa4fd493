/*
 * Drives ExampleGameActivity through a full session on a GameBed. With nobody signed in, the SDK
 * starts a sign-in activity. After sign-in and a resume, it starts a profile gate. After the
 * profile is picked and the game resumes again, the games menu appears. The test prints each
 * stage, counts heartbeats over one idle minute, and asserts only that the menu was shown.
 */
package com.netflix.example

import com.netflix.cl.Logger
import com.netflix.cl.model.event.discrete.AppHeartbeat
import com.netflix.mediaclient.ui.auth.SdkAuthActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the example game against the backend stand-in and prints what each step did. */
@RunWith(RobolectricTestRunner::class)
class ExampleGameRunner {
    @Test
    fun run() {
        // use closes the bed, stopping its backend, even when play throws.
        GameBed().use { bed -> play(bed) }
    }

    private fun play(bed: GameBed) {
        val account = bed.backend.store.addAccount(email = "player@example.com", password = "secret1", primaryProfileName = "Ana")
        println("backend stand-in at ${bed.backend.url}, account player@example.com with profile Ana")

        val game = bed.launchGame()
        // The peek leaves the started intent queued for the next line to take, and
        // nextStartedActivity removes it, so the later wait sees only the gate's intent.
        bed.waitFor("sign-in screen") { shadowOf(bed.app).peekNextStartedActivity() != null }
        val started = shadowOf(bed.app).nextStartedActivity
        println("nobody signed in: the SDK opened ${started.component?.className?.substringAfterLast('.')}")

        println("the player signs in: ${bed.signIn("player@example.com", "secret1").statusCode}, state ${bed.userAgent.userState}")
        // Pausing and resuming makes the game call checkUserAuth again, now with a signed-in user.
        game.pause().resume()
        bed.waitFor("profile gate") { shadowOf(bed.app).peekNextStartedActivity() != null }
        val gate = shadowOf(bed.app).nextStartedActivity
        println("profile incomplete: the SDK opened ${gate.component?.className?.substringAfterLast('.')} for ${gate.getStringExtra("reason")}")

        println("the player picks ${account.primaryProfile.name}: ${bed.selectProfile(account.primaryProfile.guid).statusCode}, state ${bed.userAgent.userState}")
        val auth = Robolectric.buildActivity(SdkAuthActivity::class.java).setup()
        auth.pause().stop().destroy()
        bed.idle(Duration.ofMillis(600))
        game.pause().resume()
        bed.waitFor("games menu") { "games menu shown" in game.get().steps }
        bed.waitFor("SDK state") { game.get().sdk.getSdkState().currentProfile != null }
        println("SDK state: ${game.get().sdk.getSdkState()}")
        println("current player: ${game.get().sdk.getPlayerIdentity().getCurrentPlayerIdentity("example", null)}")
        // Heartbeats are counted before and after sixty seconds of idle looper time, and the
        // difference is the number logged during that minute.
        val beats = Logger.loggedEvents().count { it is AppHeartbeat }
        bed.idle(Duration.ofSeconds(60))
        println("one minute of play: ${Logger.loggedEvents().count { it is AppHeartbeat } - beats} heartbeat(s)")
        game.get().steps.forEach { println("game: $it") }
        assertTrue("games menu shown" in game.get().steps)
        game.pause().stop().destroy()
    }
}
