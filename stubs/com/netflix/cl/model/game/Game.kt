// Stand-in for the client event-logging library's game model (com.netflix.cl.model.game).
package com.netflix.cl.model.game

enum class ErrorType { drm, identity, profile }

enum class AppStateType { foregrounded, backgrounded, none }

enum class EngagementType { active, inactive }

enum class PlayerStatus { ok, notFound, unavailable }

enum class PlayerIdentityServiceStatus { ok, errorUnknown, errorLimitExceeded, errorNetwork, errorPlatformNotInitialized }

data class PlayerIdentity(val playerId: String?)

data class PlayerIdentityResult(val identity: PlayerIdentity?, val status: PlayerStatus)
