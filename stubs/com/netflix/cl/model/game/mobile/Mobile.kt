// Stand-in for the client event-logging library's mobile model (com.netflix.cl.model.game.mobile).
package com.netflix.cl.model.game.mobile

enum class ErrorType { network, identity }

enum class AuthType { password }
