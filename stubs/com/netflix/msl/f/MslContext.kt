// Stand-in for the message-security layer's context (only its random source is used).
package com.netflix.msl.f

interface MslContext {
    fun getRandom(): java.util.Random
}
