// Stand-in for the client event-logging library's mobile game events (com.netflix.cl.model.event.discrete.game.mobile).
package com.netflix.cl.model.event.discrete.game.mobile

import com.netflix.cl.model.ErrorDetails
import com.netflix.cl.model.event.discrete.DiscreteEvent
import com.netflix.cl.model.game.mobile.AuthType

data class SignedInFailedWithErrors(val details: ErrorDetails, val authType: AuthType) : DiscreteEvent()

data class ErrorShown(
    val type: com.netflix.cl.model.game.mobile.ErrorType,
    val action: String?,
    val details: ErrorDetails
) : DiscreteEvent()
