// Stand-ins for the reCAPTCHA value types of play-services-recaptcha (not served here).
package com.google.android.gms.recaptcha

class RecaptchaHandle(val siteKey: String)

class RecaptchaAction(val action: String)

class RecaptchaResultData(val tokenResult: String)
