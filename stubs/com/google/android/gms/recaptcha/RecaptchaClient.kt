// Stand-in for the reCAPTCHA client interface of play-services-recaptcha (not served here).
package com.google.android.gms.recaptcha

import com.google.android.gms.tasks.Task

interface RecaptchaClient {
    fun init(siteKey: String): Task<RecaptchaHandle>
    fun execute(handle: RecaptchaHandle, action: RecaptchaAction): Task<RecaptchaResultData>
    fun close(handle: RecaptchaHandle): Task<Boolean>
}
