package com.netflix.mediaclient.d

/**
 * Marks the SDK's own activities, which the activity registry [SdkActivityRegistry] tracks.
 */
interface SdkActivity
