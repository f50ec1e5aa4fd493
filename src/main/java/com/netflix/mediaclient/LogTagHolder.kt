package com.netflix.mediaclient

/**
 * Base of a companion object that names its class for logging.
 */
open class LogTagHolder(val logTag: String)
