package com.netflix.mediaclient.e

import java.util.UUID

/** Before API 28 a MediaDrm is released with release(). */
class LegacyMediaDrmSession(uuid: UUID) : MediaDrmSession(uuid) {
    @Suppress("DEPRECATION")
    override fun close() = mediaDrm.release()
}
