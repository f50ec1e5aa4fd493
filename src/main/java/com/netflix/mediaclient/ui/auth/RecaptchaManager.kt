package com.netflix.mediaclient.ui.auth

import androidx.fragment.app.FragmentActivity
import com.netflix.mediaclient.StatusCode
import com.netflix.mediaclient.android.app.Status

/**
 * Gets reCAPTCHA tokens for the login screen of [activity].
 */
class RecaptchaManager(private val activity: FragmentActivity) {

    fun canDoRecaptcha(): Boolean = RecaptchaRequestHandler.canDoRecaptcha(activity) == StatusCode.OK

    /**
     * Always calls back exactly once: with a token, or with the error and status that stopped it.
     */
    fun getRecaptcha(callback: RecaptchaResponseCallback) {
        RecaptchaRequestHandler(activity, callback).execute()
    }

    fun interface RecaptchaResponseCallback {
        fun onRecaptchaResponse(response: RecaptchaResponse)
    }

    data class RecaptchaResponse(
        val token: String?,
        val error: String?,
        val responseTime: Int,
        val status: Status
    )
}
