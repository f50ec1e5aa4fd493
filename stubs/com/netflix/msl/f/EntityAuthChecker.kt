// Stand-in for the message-security layer's entity-authentication check.
package com.netflix.msl.f

import com.netflix.msl.MslEntityAuthException
import com.netflix.msl.d.EntityAuthScheme

interface EntityAuthChecker {
    /** Throws when [identity] may not authenticate with [scheme]. */
    @Throws(MslEntityAuthException::class)
    fun checkAuthenticationScheme(identity: String, scheme: EntityAuthScheme)
}
