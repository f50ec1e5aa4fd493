// Stand-in for the message-security layer's entity-authentication exception.
package com.netflix.msl

class MslEntityAuthException(val error: MslError, details: String) : Exception("$error: $details")
