/*
 * Runs UserAgent end to end against a TestBackend serving a Store that holds one account with its
 * primary profile and a PIN-locked kids profile. The tests cover sign-in by email and by phone,
 * distinct failure statuses, login-configuration caching, profile selection with PINs,
 * profile-list refresh, cold-start restore, MSL token cleanup, and sign-out, including the logout
 * shared with other games through a content provider. startPlatform builds a fresh Netflix
 * platform as each game start would. SDK preferences persist between calls to startPlatform, so
 * calling it again models a restart. Every asynchronous callback is awaited by idling the main
 * looper, and the backend is started before each test and closed after it.
 */
package com.netflix.mediaclient.service.user

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import com.netflix.cl.Logger
import com.netflix.cl.model.event.discrete.DebugEvent
import com.netflix.cl.model.event.session.ProfileGuid
import com.netflix.mediaclient.StatusCode
import com.netflix.mediaclient.android.app.SdkStatuses
import com.netflix.mediaclient.android.app.Status
import com.netflix.mediaclient.service.InitCallback
import com.netflix.mediaclient.service.NetflixPlatformProvider
import com.netflix.mediaclient.servicemgr.interface_.user.UserProfile
import com.netflix.mediaclient.util.SdkPreferences
import com.netflix.nfgsdk.internal.GameAppContext
import com.netflix.nfgsdk.internal.PlatformClientContext
import com.netflix.nfgsdk.internal.graphql.data.NgpLoginConfigurationQuery
import com.netflix.nfgsdk.internal.storage.NgpStoreProvider
import com.netflix.nfgsdk.internal.storage.StoreLocator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.backend.Backend
import standin.backend.Store
import standin.backend.TestBackend

@RunWith(RobolectricTestRunner::class)
class UserAgentTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so every test gets its own store; the tests change
     * its fields later, and the backend answers with the new values.
     */
    private val store = Store()
    private lateinit var backend: Backend
    private lateinit var account: Store.Account
    private lateinit var kids: Store.Profile

    @Before
    fun setUp() {
        // The account's primary profile comes with addAccount, as the tests read it through
        // account.primaryProfile; the kids profile is added second, so profile lists read primary
        // first.
        account = store.addAccount(email = "ann@example.com", phoneNumber = "7700900123", countryCode = "+44", password = "secret")
        kids = store.addProfile(account, "Kids", isKids = true, pin = "1234", language = "fr")
        backend = TestBackend.start(context, store)
    }

    @After
    fun tearDown() {
        backend.close()
    }

    /**
     * Polls the condition, idling the main looper each round, and fails with the given label after
     * 10 seconds; the deadline is checked only after an idle, so the condition always gets at
     * least one run of queued work.
     */
    private fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(5)
        }
    }

    /** A new platform, as the game creates it on each start, and its user agent once it is up. */
    private fun startPlatform(): UserAgent {
        // Captured by the init callback and read by await, which ends the wait once the platform
        // hands over its user agent.
        var agent: UserAgent? = null
        val platform = NetflixPlatformProvider.createNetflixPlatform(PlatformClientContext(context, GameAppContext(context)))
        platform.registerCallback(object : InitCallback {
            override fun onInitSuccess(userAgent: UserAgent?) {
                agent = userAgent
            }

            // An init failure fails the test at once instead of leaving await to run out its 10
            // seconds.
            override fun onInitFailure(status: Status) = fail("platform init failed: $status")
        })
        platform.initialize()
        await("platform init") { agent != null }
        return agent!!
    }

    private fun login(agent: UserAgent, id: String, password: String, countryCode: String? = null): Status {
        var result: Status? = null
        // The region argument is "GB" only when a country code is given and null otherwise; the
        // remaining fixed arguments are the same for every login in these tests.
        val params = LoginParams(id, password, countryCode, countryCode?.let { "GB" }, false, 120, "token", null,
            AvatarSize.SIZE_320, listOf("en"))
        agent.loginUser(params, object : UserAgentCallback {
            override fun onLoginComplete(status: Status) {
                result = status
            }
        })
        await("login") { result != null }
        return result!!
    }

    /**
     * Returns the status and the profile reported by onProfileSelectionResult, so tests can check
     * a refusal and the selected profile from the same call.
     */
    private fun select(agent: UserAgent, guid: String, pin: String?): Pair<Status, UserProfile?> {
        var result: Pair<Status, UserProfile?>? = null
        agent.selectProfile(guid, pin, object : UserAgentCallback {
            override fun onProfileSelectionResult(status: Status, profile: UserProfile?) {
                result = status to profile
            }
        })
        await("profile selection") { result != null }
        return result!!
    }

    /**
     * A fresh platform logged in and switched to the primary profile without a PIN, both asserted
     * OK, which leaves the agent SignedIn for tests that start from there.
     */
    private fun signedIn(): UserAgent = startPlatform().also {
        assertEquals(SdkStatuses.OK, login(it, "ann@example.com", "secret"))
        assertEquals(SdkStatuses.OK, select(it, account.primaryProfile.guid, null).first)
    }

    /**
     * Returns null when the key is absent, which the sign-out tests use to show that a preference
     * was removed.
     */
    private fun pref(key: String) = SdkPreferences.getString(context, key, null)

    /**
     * Counts backend calls by operation name, so a test can tell whether a step went to the server
     * and how often.
     */
    private fun calls(name: String) = backend.calls.count { it.operationName == name }

    @Test
    fun signInWithEmailStoresUserAndProfiles() {
        val agent = startPlatform()
        assertEquals(UserAgent.UserState.NotSignedIn, agent.userState)

        assertEquals(SdkStatuses.OK, login(agent, "ann@example.com", "secret"))

        // After login alone the user is signed in and the current profile id already names the
        // primary profile, but no profile is activated until one is selected.
        assertEquals(UserAgent.UserState.SignedInForceSelectProfile, agent.userState)
        assertTrue(agent.isUserLoggedIn)
        assertFalse(agent.isCurrentProfileActivated)
        assertEquals(account.primaryProfile.guid, agent.currentProfileGuid)
        assertEquals(listOf("Primary", "Kids"), agent.profiles!!.map { it.profileName })
        assertTrue(agent.profiles!![1].isProfilePinLocked)
        // The profile list, the user data and the current profile id are each written to their own
        // preference key at login.
        assertEquals(2, ProfileUtils.parseProfiles(pref("useragent_userprofiles_data"))!!.size)
        assertTrue(pref("useragent_user_data")!!.contains(account.primaryProfile.guid))
        assertEquals(account.primaryProfile.guid, pref("useragent_current_profile_id"))
    }

    @Test
    fun signInWithPhoneAndCountry() {
        val agent = startPlatform()
        // The number is typed with a leading 0 and a space, while the store holds it without them
        // under +44; the test expects the login to match it.
        assertEquals(SdkStatuses.OK, login(agent, "07700 900123", "secret", countryCode = "+44"))
        assertEquals(UserAgent.UserState.SignedInForceSelectProfile, agent.userState)
        assertEquals(2, agent.profiles!!.size)
    }

    @Test
    fun failedSignInsGiveTheirOwnStatusAndStoreNothing() {
        val agent = startPlatform()
        // Four failure kinds in turn: a wrong password by email, an unknown email, an unknown
        // phone number, and a wrong password by phone; each has its own status.
        assertEquals(SdkStatuses.INCORRECT_PASSWORD, login(agent, "ann@example.com", "wrong"))
        assertEquals(SdkStatuses.UNRECOGNIZED_EMAIL, login(agent, "bob@example.com", "secret"))
        assertEquals(SdkStatuses.INCORRECT_PHONE_NUMBER, login(agent, "07700 000000", "secret", countryCode = "+44"))
        assertEquals(SdkStatuses.INCORRECT_PASSWORD, login(agent, "7700900123", "wrong", countryCode = "+44"))
        assertEquals(UserAgent.UserState.NotSignedIn, agent.userState)
        assertNull(pref("useragent_user_data"))
        // No backend session exists after the failed attempts, and no user data reached the
        // preferences.
        assertTrue(store.sessions.isEmpty())
    }

    @Test
    fun loginConfigurationFetchedOnceThenCachedAndRefreshedOnce() {
        // Wraps the callback form of getNgpLoginConfiguration into a blocking call that fails the
        // test on onLoginConfigFail.
        fun fetch(agent: UserAgent): NgpLoginConfigurationQuery.Data {
            var data: NgpLoginConfigurationQuery.Data? = null
            agent.getNgpLoginConfiguration(object : UserAgent.NgpLoginConfigCallback {
                override fun onLoginConfigSuccess(response: NgpLoginConfigurationQuery.Data) {
                    data = response
                }

                override fun onLoginConfigFail(res: Status) = fail("login config failed: $res")
            })
            await("login config") { data != null }
            return data!!
        }
        val agent = startPlatform()
        val first = fetch(agent)
        assertEquals("test-site-key", first.ngpLoginConfiguration!!.recaptcha!!.siteKey)
        assertEquals(listOf("US", "GB"), first.countries!!.map { it.isoCode })
        assertEquals("44", first.countries!![1].phoneCode!!.code)
        // The first fetch is the only backend call so far.
        assertEquals(1, calls("NgpLoginConfiguration"))

        // With the server value changed, the next fetch still answers from the cache with the old
        // key, and exactly one refresh call follows in the background.
        store.loginConfig.recaptchaSiteKey = "key-2"
        assertEquals("test-site-key", fetch(agent).ngpLoginConfiguration!!.recaptcha!!.siteKey)
        await("refresh") { calls("NgpLoginConfiguration") == 2 }
        // Polling by fetching again adds no calls beyond the single refresh, as the following
        // count of 2 confirms.
        await("refreshed cache") { fetch(agent).ngpLoginConfiguration!!.recaptcha!!.siteKey == "key-2" }
        assertEquals(2, calls("NgpLoginConfiguration"))

        // After a restart the prefs copy answers at once; one refresh follows.
        store.loginConfig.recaptchaSiteKey = "key-3"
        // On the new platform the preference copy answers at once with key-2; one refresh follows,
        // and a further fetch adds no call.
        val restarted = startPlatform()
        assertEquals("key-2", fetch(restarted).ngpLoginConfiguration!!.recaptcha!!.siteKey)
        await("refresh after restart") { calls("NgpLoginConfiguration") == 3 }
        fetch(restarted)
        assertEquals(3, calls("NgpLoginConfiguration"))
    }

    @Test
    fun selectProfileStoresGamerDataAndStartsSession() {
        val agent = signedIn()
        val primary = account.primaryProfile
        val current = agent.currentProfile!!
        assertEquals(primary.gamerProfileId, current.gamerProfileId)
        assertEquals(primary.loggingId, current.loggingId)
        // The backend issues the gamer access token, so only its "gat-" prefix is checked.
        assertTrue(current.gamerAccessToken!!.startsWith("gat-"))
        assertEquals(primary.ucid, current.ucid)
        assertEquals(UserAgent.UserState.SignedIn, agent.userState)
        assertTrue(agent.isCurrentProfileActivated)
        // Selecting a profile opens a logging session whose ProfileGuid matches the selected
        // profile.
        assertTrue(Logger.openSessions().values.any { (it as? ProfileGuid)?.profileGuid == primary.guid })
        assertTrue(pref("useragent_userprofiles_data")!!.contains(primary.gamerProfileId))
    }

    @Test
    fun pinLockedProfileNeedsItsPin() {
        val agent = signedIn()
        // A missing PIN and a wrong PIN both give INCORRECT_PIN, and a refused switch leaves the
        // current profile and the SignedIn state unchanged.
        assertEquals(StatusCode.INCORRECT_PIN, select(agent, kids.guid, null).first.NoConnectionError())
        assertEquals(StatusCode.INCORRECT_PIN, select(agent, kids.guid, "0000").first.NoConnectionError())
        assertEquals(account.primaryProfile.guid, agent.currentProfileGuid)
        assertEquals(UserAgent.UserState.SignedIn, agent.userState)

        val (status, profile) = select(agent, kids.guid, "1234")
        assertEquals(SdkStatuses.OK, status)
        assertEquals(kids.guid, profile!!.profileGuid)
        assertEquals(kids.gamerProfileId, agent.currentProfile!!.gamerProfileId)
        // The app language follows the selected profile, here the kids profile's "fr".
        assertEquals("fr", agent.currentAppLanguage)
    }

    @Test
    fun unknownProfileEndsSelectionWithoutRequest() {
        val agent = startPlatform()
        login(agent, "ann@example.com", "secret")
        // An id absent from the loaded profile list is refused with INVALID_PROFILE_ID before any
        // NgpSwitchProfile call reaches the backend.
        assertEquals(SdkStatuses.INVALID_PROFILE_ID, select(agent, "prof-unknown", null).first)
        assertEquals(0, calls("NgpSwitchProfile"))
    }

    @Test
    fun refreshedProfileListKeepsCurrentGamerData() {
        val agent = signedIn()
        val token = agent.currentProfile!!.gamerAccessToken
        // The server side renames the primary profile and adds a third one before the fetch.
        account.primaryProfile.name = "Ann"
        store.addProfile(account, "Guest")
        var fetched: List<UserProfile>? = null
        agent.fetchProfilesList(object : UserAgentCallback {
            override fun onProfilesListFetched(status: Status, profiles: List<UserProfile>?) {
                assertEquals(SdkStatuses.OK, status)
                fetched = profiles
            }
        })
        await("profiles") { fetched != null }
        // The fetched list takes the new name and the added profile, while the current profile
        // keeps its gamer token and gamer id.
        assertEquals(listOf("Ann", "Kids", "Guest"), fetched!!.map { it.profileName })
        assertEquals("Ann", agent.currentProfile!!.profileName)
        assertEquals(token, agent.currentProfile!!.gamerAccessToken)
        assertEquals(account.primaryProfile.gamerProfileId, agent.currentProfile!!.gamerProfileId)
        assertEquals(UserAgent.UserState.SignedIn, agent.userState)
    }

    @Test
    fun coldStartRestoresUserAndProfile() {
        // Signs in on one platform and then starts another; the second restores the user, the
        // profile and its token from preferences alone.
        val before = signedIn().currentProfile!!
        val agent = startPlatform()
        assertEquals(UserAgent.UserState.SignedIn, agent.userState)
        assertTrue(agent.isCurrentProfileActivated)
        assertEquals(before.profileGuid, agent.currentProfileGuid)
        assertEquals(before.gamerAccessToken, agent.currentProfile!!.gamerAccessToken)
        assertEquals(2, agent.profiles!!.size)
    }

    @Test
    fun signOutClearsEverythingAndSharesTheLogout() {
        // written lives in a companion object and so outlives single tests, so it is emptied first
        // to count only this test's writes.
        OtherGameStore.written.clear()
        // Registers another game's store provider and makes it resolvable for
        // StoreLocator.STORE_ACTION, so the SDK can find and write to it.
        val otherGame = ProviderInfo().apply {
            authority = "com.other.game.ngpstore"
            packageName = "com.other.game"
            name = OtherGameStore::class.java.name
        }
        Robolectric.buildContentProvider(OtherGameStore::class.java).create(otherGame)
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent(StoreLocator.STORE_ACTION),
            ResolveInfo().apply { providerInfo = otherGame })
        val agent = signedIn()
        val guid = agent.currentProfileGuid!!
        var result: Status? = null
        agent.logoutUser(object : UserAgentCallback {
            override fun onLogoutComplete(status: Status, message: String?) {
                result = status
            }
        })
        await("logout") { result != null }

        assertEquals(SdkStatuses.OK, result)
        // Sign-out makes one NgpLogout call, ends the backend session and clears the MSL tokens
        // for the profile.
        assertEquals(1, calls("NgpLogout"))
        assertTrue(store.sessions.values.none { it.profileGuid == guid })
        assertFalse(mslAgent().isUserKnown(guid))
        assertEquals(UserAgent.UserState.NotSignedIn, agent.userState)
        assertFalse(agent.isUserLoggedIn)
        listOf("useragent_userprofiles_data", "useragent_user_data", "useragent_current_profile_id").forEach { assertNull(it, pref(it)) }
        assertTrue(Logger.loggedEvents().any { it is DebugEvent && it.data.optString("reason") == "UserLogout" })
        // The shared logout is written to the other game asynchronously; the blob records this
        // package as its writer.
        await("shared logout written") { OtherGameStore.written.isNotEmpty() }
        assertTrue(OtherGameStore.written[0].getAsString("logout").contains("\"writer\":\"${context.packageName}\""))

        // Signed in again; then another game signs out, and this game must follow.
        login(agent, "ann@example.com", "secret")
        // A fresh sign-in with no newer logout from another game makes the check report false.
        assertFalse(sharedLogoutCheck(agent))
        // Registers this app's own store provider, so the update below reaches it the way another
        // game's write would.
        Robolectric.setupContentProvider(NgpStoreProvider::class.java, "${context.packageName}.ngpstore")
        // The sign-out time is one second ahead, so it is later than the sign-in just made.
        val blob = """{"sharedSignOutTime":${System.currentTimeMillis() + 1000},"creationTimeInMs":0,"writer":"com.other.game"}"""
        context.contentResolver.update(Uri.parse("content://${context.packageName}.ngpstore"),
            ContentValues().apply { put("logout", blob) }, null, null)
        // The check only reports the pending logout; the user stays signed in until
        // requestSharedLogout runs.
        assertTrue(sharedLogoutCheck(agent))
        agent.requestSharedLogout()
        await("shared logout") { !agent.isUserLoggedIn }
    }

    @Test
    fun rejectedCredentialsOnSwitchDropTheMslTokens() {
        val agent = startPlatform()
        login(agent, "ann@example.com", "secret")
        // Replaces the backend's switch answer with an NGPSwitchProfileFailure carrying
        // AUTHENTICATION_ERROR.
        backend.handle("NgpSwitchProfile") {
            mapOf("ngpSwitchProfile" to mapOf("__typename" to "NGPSwitchProfileFailure", "status" to "AUTHENTICATION_ERROR", "message" to "bad token"))
        }
        val (status, _) = select(agent, account.primaryProfile.guid, null)
        assertEquals(StatusCode.NGP_PROFILE_SWITCH_AUTHENTICATION_ERROR, status.NoConnectionError())
        // After that failure the MSL agent no longer knows the profile.
        assertFalse(mslAgent().isUserKnown(account.primaryProfile.guid))
    }

    @Test
    fun signOutNeedsTheServerUnlessAccessWasDenied() {
        val agent = signedIn()
        // With the backend closed, a plain logout fails with NETWORK_ERROR and the user stays
        // SignedIn.
        backend.close()
        var result: Status? = null
        val callback = object : UserAgentCallback {
            override fun onLogoutComplete(status: Status, message: String?) {
                result = status
            }
        }
        agent.logoutUser(callback)
        await("logout") { result != null }
        assertEquals(StatusCode.NETWORK_ERROR, result!!.NoConnectionError())
        assertEquals(UserAgent.UserState.SignedIn, agent.userState)

        result = null
        // A logout for the access-denied reason completes without the server and clears the stored
        // user data.
        agent.requestNgpAccessLogout(UserAgent.LogoutReason.NgpAccessDeniedLogoutSuggested, callback)
        await("forced logout") { result != null }
        assertFalse(agent.isUserLoggedIn)
        assertNull(pref("useragent_user_data"))
    }

    /**
     * Reads the MslAgent from the service registry of the platform started last.
     */
    private fun mslAgent() = NetflixPlatformProvider.getNetflixPlatform()!!.getServiceRegistry()
        .requireAgent(com.netflix.mediaclient.service.msl.MslAgent::class.java)

    /**
     * Turns the callback of performSharedLogoutCheck into a blocking boolean result.
     */
    private fun sharedLogoutCheck(agent: UserAgent): Boolean {
        var answer: Boolean? = null
        agent.performSharedLogoutCheck { answer = it }
        await("shared logout check") { answer != null }
        return answer!!
    }

    /** Another game's store, recording what is written into it. */
    class OtherGameStore : ContentProvider() {
        /**
         * The written list is shared, so the test can read what the SDK wrote into the provider
         * instance that Robolectric created; update adds to it under the list's lock.
         */
        companion object {
            val written = mutableListOf<ContentValues>()
        }

        override fun onCreate() = true
        /**
         * Each update stores a copy of the values and reports one row changed; the other
         * operations do nothing.
         */
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
            synchronized(written) { written += ContentValues(values) }
            return 1
        }

        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun getType(uri: Uri) = null
    }
}
