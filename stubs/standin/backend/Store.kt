// Stand-in for the game backend's data: an in-memory store that the backend stand-in (Backend.kt) answers from.
package standin.backend

import java.util.UUID

/**
 * Accounts, profiles, handles, login configuration and signed-in sessions. Every method locks the
 * store; tests seed it with [addAccount], [addProfile], [takeHandle], [blockWord] and the public
 * fields before or while the backend runs.
 */
class Store {
    /** An account signs in with [email] or with [phoneNumber] + [countryCode] (dial code, e.g. "+44"), and [password]. */
    class Account(val id: String, var email: String?, var phoneNumber: String?, var countryCode: String?, var password: String) {
        val profiles: MutableList<Profile> = mutableListOf()
        /** False for an account whose plan does not include games: its sign-ins are refused. */
        var mayPlayGames: Boolean = true
        /** Wrong passwords in a row, and when the last one came (ms). */
        var failedLogins: Int = 0
        var lastFailedLogin: Long = 0
        val primaryProfile: Profile get() = profiles.first { it.isPrimary }
    }

    class Profile(
        val guid: String,
        var name: String,
        var isKids: Boolean = false,
        var pin: String? = null,
        var handle: String? = null,
        var language: String = "en",
        var avatarUrl: String? = null,
        var isPrimary: Boolean = false,
        var gamerProfileId: String = "gp-$guid",
        var loggingId: String = "log-$guid",
        var ucid: String? = "ucid-$guid",
        /** Rules for this profile's handle; null means the store-wide [handleRules]. */
        var handleRules: HandleRules? = null,
    )

    class HandleRules(var minLength: Int, var maxLength: Int, var pattern: String, var handleRequired: Boolean)

    class Country(val isoCode: String, val name: String, val dialCode: String)

    class LoginConfig(val countries: MutableList<Country>, var recaptchaSiteKey: String?, var recaptchaTimeoutMs: Long)

    /** A user-id token: the account it signs in and the profile it acts for. */
    class Session(val token: String, val accountId: String, var profileGuid: String)

    val accounts: MutableList<Account> = mutableListOf()
    val sessions: MutableMap<String, Session> = mutableMapOf()
    /** Handles taken by players outside this store's accounts (compared ignoring case). */
    val takenHandles: MutableSet<String> = mutableSetOf()
    /** Words a handle may not contain (moderation, compared ignoring case). */
    val blockedWords: MutableSet<String> = mutableSetOf()
    var handleRules = HandleRules(3, 16, "^[A-Za-z0-9_]+$", false)
    /** Wrong passwords in a row after which an account's sign-ins are throttled for [loginThrottleMs]. */
    var loginAttemptLimit = 3
    var loginThrottleMs = 60_000L
    /** True while the game's build is too old to sign in (the sign-in request names no build). */
    var appUpdateRequired = false
    val loginConfig = LoginConfig(
        mutableListOf(Country("US", "United States", "1"), Country("GB", "United Kingdom", "44")),
        "test-site-key", 10000
    )

    @Synchronized
    fun addAccount(email: String? = null, phoneNumber: String? = null, countryCode: String? = null,
                   password: String, primaryProfileName: String = "Primary"): Account {
        val account = Account(newId("acct"), email, phoneNumber, countryCode, password)
        accounts += account
        addProfile(account, primaryProfileName).isPrimary = true
        return account
    }

    @Synchronized
    fun addProfile(account: Account, name: String, isKids: Boolean = false, pin: String? = null,
                   handle: String? = null, language: String = "en", avatarUrl: String? = null): Profile =
        Profile(newId("prof"), name, isKids, pin, handle, language, avatarUrl).also { account.profiles += it }

    @Synchronized
    fun findAccountByEmail(email: String?): Account? = accounts.firstOrNull { email != null && it.email.equals(email, true) }

    @Synchronized
    fun findAccountByPhone(countryCode: String?, phoneNumber: String?): Account? =
        accounts.firstOrNull { it.phoneNumber != null && it.phoneNumber == phoneNumber && it.countryCode == countryCode }

    @Synchronized
    fun account(id: String): Account? = accounts.firstOrNull { it.id == id }

    @Synchronized
    fun findProfile(guid: String?): Profile? = accounts.flatMap { it.profiles }.firstOrNull { it.guid == guid }

    @Synchronized
    fun takeHandle(handle: String) {
        takenHandles += handle
    }

    @Synchronized
    fun blockWord(word: String) {
        blockedWords += word
    }

    /** True when a player outside the store or any profile already has [handle], ignoring case. */
    @Synchronized
    fun isHandleTaken(handle: String): Boolean =
        takenHandles.any { it.equals(handle, true) } ||
            accounts.any { a -> a.profiles.any { it.handle.equals(handle, true) } }

    @Synchronized
    fun newSession(account: Account, profile: Profile): Session =
        Session(newId("tok"), account.id, profile.guid).also { sessions[it.token] = it }

    @Synchronized
    fun session(token: String?): Session? = token?.let { sessions[it] }

    @Synchronized
    fun endSession(token: String) {
        sessions.remove(token)
    }

    private fun newId(prefix: String) = "$prefix-" + UUID.randomUUID().toString().substring(0, 8)
}
