// Stand-in for the game backend's account operations (sign-in, profiles, login configuration,
// profile switch), answered from the Store; part of the backend stand-in in Backend.kt.
package standin.backend

/**
 * Handlers for NgpLogin, NgpProfiles, NgpLoginConfiguration and NgpSwitchProfile. Phone numbers
 * are matched on their digits without the leading trunk zeros. A failed
 * sign-in answers NGPLoginFailure with reason NGP_APP_UPDATE_REQUIRED (while the store says so),
 * UNRECOGNIZED_EMAIL, UNRECOGNIZED_PHONE, NGP_LOGIN_THROTTLED (wrong passwords in a row past the
 * store's limit, until its throttle time has passed), INCORRECT_PASSWORD or NGP_ACCOUNT_NOT_ELIGIBLE;
 * a refused switch answers NGPSwitchProfileFailure with a status.
 */
object UserOperations {
    /** The profile PIN the SDK sends with a profile switch. */
    const val PIN_HEADER = "X-Netflix-Msl-Profile-Pin"

    val login = OperationHandler { call ->
        val v = call.variables
        val loginId = v["userLoginId"] as String? ?: ""
        val countryCode = v["countryCode"] as String?
        val account = if (countryCode != null) {
            call.store.findAccountByPhone(countryCode, loginId.filter { it.isDigit() }.trimStart('0'))
        } else {
            call.store.findAccountByEmail(loginId.trim())
        }
        val now = System.currentTimeMillis()
        val reason = when {
            call.store.appUpdateRequired -> "NGP_APP_UPDATE_REQUIRED"
            account == null -> if (countryCode != null) "UNRECOGNIZED_PHONE" else "UNRECOGNIZED_EMAIL"
            account.failedLogins >= call.store.loginAttemptLimit &&
                now - account.lastFailedLogin < call.store.loginThrottleMs -> "NGP_LOGIN_THROTTLED"
            account.password != v["password"] -> "INCORRECT_PASSWORD".also {
                account.failedLogins++
                account.lastFailedLogin = now
            }
            !account.mayPlayGames -> "NGP_ACCOUNT_NOT_ELIGIBLE"
            else -> null
        }
        if (account != null && reason == null) account.failedLogins = 0
        val answer = if (account == null || reason != null) {
            mapOf("__typename" to "NGPLoginFailure", "reason" to reason, "message" to "Sign-in failed: $reason")
        } else {
            call.startSession(account, account.primaryProfile)
            mapOf("__typename" to "NGPLoginSuccess", "account" to accountFields(call.store, account))
        }
        mapOf("ngpLogin" to answer)
    }

    val profiles = OperationHandler { call ->
        call.requireSession()
        val account = call.account ?: throw HttpError(401, "Account gone")
        mapOf("ngpAccount" to accountFields(call.store, account))
    }

    val loginConfiguration = OperationHandler { call ->
        val config = call.store.loginConfig
        mapOf(
            "ngpLoginConfiguration" to mapOf(
                "recaptcha" to mapOf("siteKey" to config.recaptchaSiteKey, "timeoutMs" to config.recaptchaTimeoutMs)
            ),
            "countries" to config.countries.map {
                mapOf("isoCode" to it.isoCode, "name" to it.name, "phoneCode" to mapOf("code" to it.dialCode))
            }
        )
    }

    val switchProfile = OperationHandler { call ->
        call.requireSession()
        val account = call.account ?: throw HttpError(401, "Account gone")
        val target = account.profiles.firstOrNull { it.guid == call.variables["profileGuid"] }
        val pin = call.headers[PIN_HEADER]
        val failure = when {
            target == null -> "PROFILE_NOT_FOUND"
            target.pin != null && pin.isNullOrEmpty() -> "PIN_REQUIRED"
            target.pin != null && target.pin != pin -> "INCORRECT_PIN"
            else -> null
        }
        val answer = if (target == null || failure != null) {
            mapOf("__typename" to "NGPSwitchProfileFailure", "status" to failure, "message" to "Profile switch refused: $failure")
        } else {
            // The new token replaces the one the switch was made with.
            call.endSession()
            val session = call.startSession(account, target)
            mapOf(
                "__typename" to "NGPSwitchProfileSuccess",
                "profile" to mapOf("gamerProfileId" to target.gamerProfileId, "loggingId" to target.loggingId),
                "token" to mapOf("accessToken" to "gat-" + session.token),
                "ucid" to mapOf("ucid" to target.ucid)
            )
        }
        mapOf("ngpSwitchProfile" to answer)
    }

    val handlers: Map<String, OperationHandler> = mapOf(
        "NgpLogin" to login,
        "NgpProfiles" to profiles,
        "NgpLoginConfiguration" to loginConfiguration,
        "NgpSwitchProfile" to switchProfile,
    )

    /** fragment AccountFields, with ProfileFields inline for each profile. */
    fun accountFields(store: Store, account: Store.Account): Map<String, Any?> = mapOf(
        "__typename" to "NGPAccount",
        "ownerGuid" to account.id,
        "profiles" to account.profiles.map { p ->
            val rules = p.handleRules ?: store.handleRules
            mapOf(
                "__typename" to "NGPProfile",
                "guid" to p.guid,
                "ucid" to p.ucid,
                "name" to p.name,
                "isKids" to p.isKids,
                "isPinLocked" to (p.pin != null),
                "isPrimary" to p.isPrimary,
                "primaryLanguage" to p.language,
                "avatar" to p.avatarUrl?.let { mapOf("url" to it) },
                "identity" to mapOf("handle" to p.handle?.let { mapOf("fullHandle" to it) }),
                "game" to mapOf("settings" to mapOf("playerIdentity" to mapOf("handleType" to mapOf(
                    "minLength" to rules.minLength, "maxLength" to rules.maxLength,
                    "pattern" to rules.pattern, "isHandleRequired" to rules.handleRequired
                ))))
            )
        }
    )
}
