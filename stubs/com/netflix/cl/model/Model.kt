// Stand-in for the client event-logging library's model types (com.netflix.cl.model): hold what they are given.
package com.netflix.cl.model

enum class AppView { ngdpUi, letsPlayButton }

enum class InputKind { publicHandle }

data class ErrorDetails(
    val errorCode: String?,
    val errorName: String?,
    val displayed: Boolean?,
    val stackTrace: String?,
    val extra: Any?
)

data class ProfileSettings(
    val name: String?,
    val language: String?,
    val handle: String?,
    val avatar: String?,
    val kids: Boolean?,
    val maturity: String?,
    val autoplay: Boolean?,
    val pin: String?
)
