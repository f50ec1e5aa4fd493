package com.netflix.mediaclient.e

import android.media.MediaDrm
import java.io.Closeable

/**
 * A DRM session used to identify the device: the DRM scheme's unique device id and system id.
 * AccountData's companion picks the implementation by API level.
 */
interface DeviceDrmSession : Closeable {
    fun deviceUniqueId(): ByteArray?

    fun systemId(): String?
}

/** What both implementations share; only the release differs by API level. */
abstract class MediaDrmSession(uuid: java.util.UUID) : DeviceDrmSession {
    protected val mediaDrm = MediaDrm(uuid)

    override fun deviceUniqueId(): ByteArray? = mediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID)

    override fun systemId(): String? = mediaDrm.getPropertyString("systemId")
}
