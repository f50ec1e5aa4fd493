package com.netflix.nfgsdk.internal

import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ProviderInfo
import android.net.Uri
import com.netflix.android.api.events.NetflixSdkEventHandler
import com.netflix.android.api.netflixsdk.NetflixSdkState
import com.netflix.android.api.player.NetflixPlayerIdentity
import com.netflix.android.api.player.PlayerIdentityStatus
import com.netflix.android.api.player.RequestStatus
import com.netflix.cl.Logger
import com.netflix.cl.model.AppView
import com.netflix.cl.model.context.DeepLinkInput
import com.netflix.cl.model.context.DeepLinkSharedContext
import com.netflix.cl.model.event.discrete.AppHeartbeat
import com.netflix.cl.model.event.discrete.game.GetPlayerIdentitiesRequest
import com.netflix.cl.model.event.discrete.game.GetPlayerIdentitiesResponse
import com.netflix.cl.model.event.session.NavigationLevel
import com.netflix.cl.model.game.PlayerIdentityServiceStatus
import com.netflix.example.ExampleGameActivity
import com.netflix.example.GameBed
import com.netflix.mediaclient.StatusCode
import com.netflix.mediaclient.service.NetflixPlatformProvider
import com.netflix.mediaclient.ui.auth.SdkAuthActivity
import com.netflix.nfgsdk.internal.storage.StoreLocator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SdkJobsTest {
    private val bed = GameBed()
    /**
     * Created when the test instance is built, before any game is launched, so a test can change
     * the primary profile (as the locale tests do) before signedInGame reads it.
     */
    private val account = bed.backend.store.addAccount(email = "p@example.com", password = "pw12345", primaryProfileName = "Ana")

    @After
    fun close() = bed.close()

    /**
     * nextStartedActivity removes the intent from Robolectric's queue, while the waits use
     * peekNextStartedActivity, which leaves it there; each call here therefore consumes one
     * launched screen.
     */
    private fun nextStarted(): Intent? = shadowOf(bed.app).nextStartedActivity

    private fun signedInGame() = bed.launchGame().also {
        assertTrue(bed.signIn("p@example.com", "pw12345").isSuccess)
        assertTrue(bed.selectProfile(account.primaryProfile.guid).isSuccess)
        // Re-foregrounding after sign-in and profile choice is what the test relies on to make the
        // SDK check auth again; the wait below then needs a step starting with "onCheckUserAuth
        // OK".
        it.pause().resume()
        bed.waitFor("auth ok", { "${bed.userAgent.userState} ${it.get().steps}" }) { it.get().steps.any { s -> s.startsWith("onCheckUserAuth OK") } }
    }

    /**
     * The !! fails unless the platform already exists, so call this only after a game has been
     * launched.
     */
    private fun gameSession() = NetflixPlatformProvider.getNetflixPlatform()!!.getServiceRegistry().requireAgent(com.netflix.nfgsdk.internal.j.GameSessionAgent::class.java)

    private fun events() = Logger.loggedEvents()

    @Test
    fun startRoutesTheUserByAuthState() {
        val game = bed.launchGame()
        // First launch with nobody signed in must open SdkAuthActivity with no "reason" extra.
        bed.waitFor("login screen") { shadowOf(bed.app).peekNextStartedActivity() != null }
        val login = nextStarted()!!
        assertEquals(SdkAuthActivity::class.java.name, login.component!!.className)
        assertNull(login.getStringExtra("reason"))

        bed.signIn("p@example.com", "pw12345")
        game.pause().resume()
        bed.waitFor("profile gate") { shadowOf(bed.app).peekNextStartedActivity() != null }
        // Signed in but with no profile chosen, the next resume opens the auth screen again, with
        // reason "currentProfileIncomplete".
        assertEquals("currentProfileIncomplete", nextStarted()!!.getStringExtra("reason"))

        bed.selectProfile(account.primaryProfile.guid)
        game.pause().resume()
        bed.waitFor("onCheckUserAuth") { game.get().steps.any { it.startsWith("onCheckUserAuth") } }
        assertTrue(game.get().steps.toString(), "onCheckUserAuth OK (onlineSignedIn)" in game.get().steps)
        // Once a profile is selected, auth succeeds and no further screen is started.
        assertNull(nextStarted())
    }

    @Test
    fun sdkScreensReachHandlersAndLogANavigationSession() {
        val game = signedInGame()
        val seen = mutableListOf<String>()
        game.get().sdk.registerEventHandler(object : NetflixSdkEventHandler {
            override fun onUserStateChange(state: NetflixSdkState) {}
            override fun onNetflixUiVisible() { seen += "visible" }
            override fun onNetflixUiHidden() { seen += "hidden" }
        })
        val start = events().size
        val screen = Robolectric.buildActivity(SdkAuthActivity::class.java).setup()
        // Ten milliseconds are enough for the visible callback and the open NavigationLevel
        // session for ngdpUi.
        bed.idle(Duration.ofMillis(10))
        assertEquals(listOf("visible"), seen)
        assertTrue(Logger.openSessions().values.any { it == NavigationLevel(AppView.ngdpUi, null) })
        screen.pause().stop().destroy()
        // After the screen is destroyed the test waits 600 ms before it expects the hidden
        // callback and the closed navigation session.
        bed.idle(Duration.ofMillis(600))
        assertEquals(listOf("visible", "hidden"), seen)
        assertTrue(Logger.openSessions().values.none { it is NavigationLevel })
        // The Logger stub records the session object itself on both start and end, so this sees a
        // NavigationLevel in the events logged since start.
        assertTrue(events().drop(start).any { it is NavigationLevel })
    }

    @Test
    fun foregroundBackgroundAndSdkScreensDriveTheGameSession() {
        val game = signedInGame()
        val screen = Robolectric.buildActivity(SdkAuthActivity::class.java).setup()
        screen.pause().stop().destroy()
        bed.idle(Duration.ofMillis(600))
        val first = gameSession().gameSessionId()
        // The session starts only once the SDK screen is gone and the 600 ms idle has passed.
        assertNotNull("SDK screens hidden start the session", first)

        // Backgrounding ends the session at once, with no idle, and the next foreground gets a
        // different id.
        game.pause().stop()
        assertNull("background stops it", gameSession().gameSessionId())
        game.start().resume()
        val second = gameSession().gameSessionId()
        assertNotNull("foreground starts a new one", second)
        assertTrue(first != second)

        val again = Robolectric.buildActivity(SdkAuthActivity::class.java).setup()
        // Opening an SDK screen over the running game stops the session synchronously.
        assertNull("SDK screens over the game stop it", gameSession().gameSessionId())
        again.pause().stop().destroy()
        // Closes the screen and lets its delayed work run before the bed is closed.
        bed.idle(Duration.ofMillis(600))
    }

    @Test
    fun heartbeatsEverySixtySecondsOnlyInTheForeground() {
        val game = signedInGame()
        // One millisecond lets start-up work settle before beats are counted.
        bed.idle(Duration.ofMillis(1))
        fun beats() = events().count { it is AppHeartbeat }
        val start = beats()
        // Worked timing: 59 s give no beat, one more second gives exactly one and another 60 s a
        // second, so beats come every 60 s from this point.
        bed.idle(Duration.ofSeconds(59))
        assertEquals(start, beats())
        bed.idle(Duration.ofSeconds(1))
        assertEquals(start + 1, beats())
        bed.idle(Duration.ofSeconds(60))
        assertEquals(start + 2, beats())
        game.pause().stop()
        // 180 s in the background would give three beats at that rate, but the count stays at
        // start + 2.
        bed.idle(Duration.ofSeconds(180))
        assertEquals(start + 2, beats())
    }

    @Test
    fun playerIdentityLookupLogsRequestAndResponse() {
        val other = bed.backend.store.addAccount(email = "o@example.com", password = "pw", primaryProfileName = "Bo").primaryProfile
        other.handle = "BoPlays"
        val game = signedInGame()
        val start = events().size
        var answer: Pair<RequestStatus, Map<String, NetflixPlayerIdentity.PlayerIdentityResult>?>? = null
        // Asks for one real profile, whose handle was set before sign-in, and one id the store
        // lacks, with context "lobby".
        game.get().sdk.getPlayerIdentity().getPlayerIdentities(listOf(other.gamerProfileId, "gp-nobody"), "lobby") { s, r -> answer = s to r }
        bed.waitFor("lookup") { answer != null }
        assertEquals(RequestStatus.OK, answer!!.first)
        assertEquals("BoPlays", answer!!.second!![other.gamerProfileId]!!.playerIdentity!!.handle)
        // An unknown id gets NOT_FOUND in its own entry while the request as a whole still reports
        // OK.
        assertEquals(PlayerIdentityStatus.NOT_FOUND, answer!!.second!!["gp-nobody"]!!.status)
        val logged = events().drop(start)
        assertEquals(listOf(other.gamerProfileId, "gp-nobody"), logged.filterIsInstance<GetPlayerIdentitiesRequest>().single().playerIds.toList())
        assertEquals(PlayerIdentityServiceStatus.ok, logged.filterIsInstance<GetPlayerIdentitiesResponse>().single().status)

        answer = null
        // 0..50 is 51 ids, which is refused with ERROR_LIMIT_EXCEEDED and no context string.
        game.get().sdk.getPlayerIdentity().getPlayerIdentities((0..50).map { "id$it" }, null) { s, r -> answer = s to r }
        bed.waitFor("refusal") { answer != null }
        assertEquals(RequestStatus.ERROR_LIMIT_EXCEEDED, answer!!.first)
        // The refusal is still logged as a response; last() is used because this reads all events,
        // not just those since start.
        assertEquals(PlayerIdentityServiceStatus.errorLimitExceeded, events().filterIsInstance<GetPlayerIdentitiesResponse>().last().status)
    }

    @Test
    fun intentWithASourceLogsTheDeepLink() {
        val intent = Intent(bed.app, ExampleGameActivity::class.java).setData(Uri.parse("https://games.example/play?level=3"))
            .putExtra("source", "samurai").putExtra("sharedUuid", "uuid-7")
        Robolectric.buildActivity(ExampleGameActivity::class.java, intent).setup()
        val contexts = Logger.currentContexts()
        // The logged path is the data URI with the "source" extra appended as a query parameter,
        // with value 1.0; "sharedUuid" becomes a DeepLinkSharedContext.
        assertTrue(contexts.toString(), DeepLinkInput("https://games.example/play?level=3&source=samurai", 1.0) in contexts)
        assertTrue(DeepLinkSharedContext("uuid-7") in contexts)

        // A percent sign that starts no escape cannot be decoded for the debug log.
        Robolectric.buildActivity(ExampleGameActivity::class.java, Intent(intent).setData(Uri.parse("https://games.example/play?bonus=100%"))).setup()
        // Logger.addContext replaces any context of the same class, so only the newest
        // DeepLinkInput remains; startsWith allows for text appended after the URI.
        assertTrue(Logger.currentContexts().toString(), Logger.currentContexts().any { it is DeepLinkInput && it.deepLinkPath.startsWith("https://games.example/play?bonus=100%") })
    }

    @Test
    fun sdkStateCarriesTheCurrentProfileIdsAndLocale() {
        // Set before sign-in so the profile the SDK loads already has this language.
        account.primaryProfile.language = "zh-TW"
        val game = signedInGame()
        bed.waitFor("state") { game.get().sdk.getSdkState().currentProfile != null }
        val profile = game.get().sdk.getSdkState().currentProfile!!
        assertEquals(account.primaryProfile.gamerProfileId, profile.playerId)
        assertEquals(account.primaryProfile.loggingId, profile.loggingId)
        assertEquals(account.primaryProfile.ucid, profile.ucid)
        assertNotNull(profile.gamerAccessToken)
        // "zh-TW" comes back with the script in the language field: language "zh-Hant", country
        // "TW".
        assertEquals("zh-Hant" to "TW", profile.locale.language to profile.locale.country)

        bed.signOut()
        bed.waitFor("signed-out state") { game.get().sdk.getSdkState().currentProfile == null }
        // After sign-out the current profile is null, and the previous one keeps the old player
        // id.
        assertEquals(profile.playerId, game.get().sdk.getSdkState().previousProfile!!.playerId)
        assertTrue(game.get().steps.any { it.startsWith("user state: NetflixSdkState{current=null") })
    }

    @Test
    fun chineseWithoutACountryGetsTheSimplifiedScript() {
        account.primaryProfile.language = "zh"
        val game = signedInGame()
        bed.waitFor("state") { game.get().sdk.getSdkState().currentProfile != null }
        val locale = game.get().sdk.getSdkState().currentProfile!!.locale
        // Plain "zh" becomes "zh-Hans" with no country.
        assertEquals("zh-Hans" to null, locale.language to locale.country)
    }

    @Test
    fun signOutWritesTheLogoutBlobIntoAnotherGamesStore() {
        val written = mutableListOf<ContentValues>()
        val info = ProviderInfo().apply { authority = "com.other.game.ngpstore"; packageName = "com.other.game"; name = "OtherStore" }
        // Robolectric registers this provider instance for the authority in info, so updates sent
        // to that authority reach this same written list.
        Robolectric.buildContentProvider(OtherStore::class.java).create(info).get().written = written
        shadowOf(bed.app.packageManager).apply {
            addOrUpdateProvider(info)
            // Filtering on STORE_ACTION is what lets StoreLocator find the provider.
            addIntentFilterForProvider(ComponentName(info.packageName, info.name), IntentFilter(StoreLocator.STORE_ACTION))
        }
        // The bed's own app is not listed; only the other package's content URI is returned.
        assertEquals("only other games' stores", listOf(Uri.parse("content://com.other.game.ngpstore")), StoreLocator(bed.app, "t").storeUris())
        signedInGame()
        bed.signOut()
        bed.waitFor("logout blob") { written.any { it.containsKey(StoreLocator.COLUMN_LOGOUT) } }
        val blob = written.first { it.containsKey(StoreLocator.COLUMN_LOGOUT) }.getAsString(StoreLocator.COLUMN_LOGOUT)
        // The logout blob is JSON naming this app's package as "writer".
        assertTrue(blob, blob.contains("\"writer\":\"${bed.app.packageName}\""))
    }

    class OtherStore : ContentProvider() {
        var written: MutableList<ContentValues>? = null
        override fun onCreate() = true
        /**
         * Records each update's values and reports one row changed; written must be set before any
         * update arrives.
         */
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<out String>?): Int { written!!.add(values!!); return 1 }
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun getType(uri: Uri) = null
    }
}
