package com.netflix.mediaclient.service

import com.netflix.mediaclient.android.app.Status
import com.netflix.mediaclient.service.user.UserAgent

/**
 * Told the result of the platform start.
 */
interface InitCallback {
    fun onInitSuccess(userAgent: UserAgent?)

    fun onInitFailure(status: Status)
}
