// Stand-in for the game backend's handle operations (availability check and save), answered from the Store.
package standin.backend

/**
 * Handle checks run in this order: length and pattern (VALIDATION), blocked words (MODERATION),
 * taken by another player or profile (UNAVAILABLE). A refusal carries an alert with the error code.
 */
object IdentityOperations {
    /** The API's handle error codes. */
    const val REGEX_VALIDATION_CODE = "1201"
    const val MODERATION_CODE = "1202"
    const val UNAVAILABLE_CODE = "1203"

    val handlers: Map<String, OperationHandler> = mapOf(
        "CheckHandleAvailability" to OperationHandler { call ->
            val handle = call.variables["handle"] as? String ?: throw GraphQlError("handle missing")
            mapOf("checkHandleAvailability" to check(call, callerProfile(call), handle))
        },
        "SetHandle" to OperationHandler { call ->
            val profile = callerProfile(call)
            val handle = call.variables["handle"] as? String ?: throw GraphQlError("handle missing")
            val refusal = check(call, profile, handle)
            mapOf("setHandle" to if (refusal["status"] != "OK") refusal else {
                profile.handle = handle
                mapOf("status" to "OK", "handle" to handle, "alert" to null)
            })
        },
    )

    /** The profile the request names, if it is one of the caller's account, else the token's profile. */
    private fun callerProfile(call: BackendCall): Store.Profile {
        call.requireSession()
        val account = call.account ?: throw HttpError(401, "Account gone")
        return account.profiles.firstOrNull { it.guid == call.profileGuid } ?: call.profile ?: throw GraphQlError("No profile")
    }

    private fun check(call: BackendCall, profile: Store.Profile, handle: String): Map<String, Any?> {
        val store = call.store
        val rules = profile.handleRules ?: store.handleRules
        return when {
            handle.length < rules.minLength || handle.length > rules.maxLength || !Regex(rules.pattern).matches(handle) ->
                refusal("VALIDATION", REGEX_VALIDATION_CODE, "Use ${rules.minLength} to ${rules.maxLength} letters or numbers.")
            store.blockedWords.any { handle.contains(it, ignoreCase = true) } ->
                refusal("MODERATION", MODERATION_CODE, "This handle is not allowed.")
            !handle.equals(profile.handle, ignoreCase = true) && store.isHandleTaken(handle) ->
                refusal("UNAVAILABLE", UNAVAILABLE_CODE, "Another player already uses this handle.")
            else -> mapOf("status" to "OK", "handle" to null, "alert" to null)
        }
    }

    private fun refusal(status: String, code: String, message: String): Map<String, Any?> = mapOf(
        "status" to status,
        "handle" to null,
        "alert" to mapOf(
            "__typename" to "Alert",
            "title" to text("Game handle not saved"),
            "message" to text(message),
            "errorCode" to code,
            "cta" to mapOf("label" to text("Choose another")),
        ),
    )

    private fun text(value: String) = mapOf("localized" to mapOf("value" to value))
}
