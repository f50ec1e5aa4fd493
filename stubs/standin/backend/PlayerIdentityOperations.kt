// Stand-in for the backend's player-identity lookup (part of the in-process backend stand-in).
package standin.backend

/** "PlayerIdentities": each asked id is a profile's gamer id (OK, with its handle) or NOT_FOUND. Needs a signed-in caller. */
object PlayerIdentityOperations {
    val handlers: Map<String, OperationHandler> = mapOf(
        "PlayerIdentities" to OperationHandler { call ->
            call.requireSession()
            val ids = (call.variables["playerIds"] as? List<*>)?.map { it.toString() } ?: throw GraphQlError("playerIds missing")
            val profiles = call.store.accounts.flatMap { it.profiles }
            mapOf("playerIdentities" to ids.map { id ->
                val profile = profiles.firstOrNull { it.gamerProfileId == id }
                mapOf("playerId" to id, "handle" to profile?.handle, "status" to if (profile != null) "OK" else "NOT_FOUND")
            })
        }
    )
}
