// Stand-in for the message-security layer's request timeout policy.
package com.netflix.msl.client.d

class RequestTimeoutPolicy(val timeoutMs: Int)
