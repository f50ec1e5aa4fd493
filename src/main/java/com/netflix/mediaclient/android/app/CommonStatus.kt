package com.netflix.mediaclient.android.app

import com.netflix.mediaclient.StatusCode

/**
 * Statuses of the platform start.
 */
object CommonStatus {
    @JvmField
    val OK: Status = NetflixStatus(StatusCode.OK)

    /** Before any result. */
    @JvmField
    val UNKNOWN: Status = NetflixStatus(StatusCode.UNKNOWN)

    /** No result within the start timeout. */
    @JvmField
    val INIT_SERVICE_TIMEOUT: Status = NetflixStatus(StatusCode.INIT_SERVICE_TIMEOUT)
}
