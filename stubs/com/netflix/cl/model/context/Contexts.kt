// Stand-in for the client event-logging library's context types (com.netflix.cl.model.context).
package com.netflix.cl.model.context

/** Common type of everything Logger.addContext takes. */
abstract class LoggingContext

data class DeepLinkInput(val deepLinkPath: String, val value: Double) : LoggingContext()

data class DeepLinkSharedContext(val uuid: String?) : LoggingContext()
