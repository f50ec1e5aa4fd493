// Stand-in for the message-security layer's entity-authentication exception.
package com.netflix.msl

class MslEntityAuthException(val error: ParseError, details: String) : Exception("$error: $details")
