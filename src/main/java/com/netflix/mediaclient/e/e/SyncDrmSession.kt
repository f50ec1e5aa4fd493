package com.netflix.mediaclient.e.e

/** The DRM device-id session as the synchronized factory returns it. */
typealias SyncDrmSession = com.netflix.mediaclient.e.DeviceDrmSession
