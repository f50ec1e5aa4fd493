package com.netflix.mediaclient.d

/**
 * Marks the SDK's own activities, which the activity registry [AuthFailureError] tracks.
 */
interface SdkActivity
