/*
 * Holds one profile from the ProfileFields fragment, with nested classes that follow the nesting
 * of the selection, from avatar down to the game's handle rules. Every property is nullable, so
 * missing JSON fields become null. GsonAdapter fills it by matching JSON names to these property
 * names. FRAGMENT_DOCUMENT is appended after the AccountFields fragment text.
 */
package com.netflix.nfgsdk.internal.graphql.data.fragment

/**
 * fragment ProfileFields on NGPProfile: one profile of the account with its game handle and the
 * game's handle rules.
 */
data class ProfileFields(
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

    data class Avatar(val url: String?)

    data class Identity(val handle: Handle?)

    data class Handle(val fullHandle: String?)

    data class Game(val settings: Settings?)

    data class Settings(val playerIdentity: PlayerIdentity?)

    data class PlayerIdentity(val handleType: HandleType?)

    /**
     * Holds the game's handle rules: length bounds, a pattern and whether a handle is required.
     */
    data class HandleType(val minLength: Int?, val maxLength: Int?, val pattern: String?, val isHandleRequired: Boolean?) {
        /**
         * A missing flag counts as not required; for example, isHandleRequired = null gives false.
         */
        fun requiresHandle(): Boolean = isHandleRequired ?: false
    }

    companion object {
        const val FRAGMENT_DOCUMENT = "fragment ProfileFields on NGPProfile { guid ucid name isKids isPinLocked isPrimary " +
                "primaryLanguage avatar { url } identity { handle { fullHandle } } game { settings { playerIdentity {" +
                " handleType { minLength maxLength pattern isHandleRequired } } } } }"
    }
}
