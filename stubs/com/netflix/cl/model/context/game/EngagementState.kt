// Stand-in for the client event-logging library's game engagement context (com.netflix.cl.model.context.game).
package com.netflix.cl.model.context.game

import com.netflix.cl.model.context.LoggingContext
import com.netflix.cl.model.game.EngagementType

data class EngagementState(val type: EngagementType) : LoggingContext()
