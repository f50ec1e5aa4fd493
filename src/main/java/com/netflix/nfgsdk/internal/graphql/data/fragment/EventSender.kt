package com.netflix.nfgsdk.internal.graphql.data.fragment

/**
 * fragment ProfileFields on NGPProfile: one profile of the account with its game handle and the
 * game's handle rules.
 */
data class EventSender(
    val guid: String?,
    val ucid: String?,
    val name: String?,
    val isKids: Boolean?,
    val isPinLocked: Boolean?,
    val isPrimary: Boolean?,
    val primaryLanguage: String?,
    val avatar: Avatar?,
    val identity: Identity?,
    val game: Game?,
) {
    fun NoConnectionError(): String? = guid
    fun NetworkError(): String? = ucid
    fun JSONException(): String? = name
    fun ParseError(): Boolean? = isKids
    fun `Request$ResourceLocationType`(): Boolean? = isPinLocked
    fun AuthFailureError(): Boolean? = isPrimary
    fun valueOf(): String? = primaryLanguage
    fun Request(): Avatar? = avatar
    fun values(): Identity? = identity
    fun ServerError(): Game? = game

    data class Avatar(val url: String?) {
        fun JSONException(): String? = url
    }

    data class Identity(val handle: Handle?) {
        fun ParseError(): Handle? = handle
    }

    data class Handle(val fullHandle: String?) {
        fun NetworkError(): String? = fullHandle
    }

    data class Game(val settings: Settings?) {
        fun NetworkError(): Settings? = settings
    }

    data class Settings(val playerIdentity: PlayerIdentity?) {
        fun AuthFailureError(): PlayerIdentity? = playerIdentity
    }

    data class PlayerIdentity(val handleType: HandleType?) {
        fun ParseError(): HandleType? = handleType
    }

    data class HandleType(val minLength: Int?, val maxLength: Int?, val pattern: String?, val isHandleRequired: Boolean?) {
        fun AuthFailureError(): Int? = minLength
        fun JSONException(): Int? = maxLength
        fun NoConnectionError(): String? = pattern
        fun ParseError(): Boolean = isHandleRequired ?: false
    }

    companion object {
        const val FRAGMENT_DOCUMENT = "fragment ProfileFields on NGPProfile { guid ucid name isKids isPinLocked isPrimary " +
                "primaryLanguage avatar { url } identity { handle { fullHandle } } game { settings { playerIdentity {" +
                " handleType { minLength maxLength pattern isHandleRequired } } } } }"
    }
}
