/*
 * Two debug event kinds, each holding a lowercase string value.
 */
package com.netflix.mediaclient.service

enum class DebugEventType(val value: String) {
    SdkInit("sdkInit"),
    Logout("logout")
}
