package com.netflix.mediaclient.e

import android.annotation.TargetApi
import java.util.UUID

/** From API 28 a MediaDrm is closed with close(). */
@TargetApi(28)
class Api28MediaDrmSession(uuid: UUID) : MediaDrmSession(uuid) {
    override fun close() = mediaDrm.close()
}
