package com.netflix.mediaclient.service.user

/**
 * Login parameters.
 *
 * @property id netflix username or email.
 * @property password netflix password.
 * @property countryCode phone login country code.
 * @property countryIsoCode phone login country ISO code.
 * @property isSmartLockLogin is from smart lock or not.
 * @property recaptchaResponseTime recaptcha response time.
 * @property recaptchaResponseToken recaptcha response token.
 * @property recaptchaError recaptcha error.
 * @property avatarDimensions avatar details.
 * @property supportedLanguages all the languages configured in the device.
 */
data class LoginParams(
    val id: String,
    val password: String,
    val countryCode: String?,
    val countryIsoCode: String?,
    val isSmartLockLogin: Boolean = false,
    val recaptchaResponseTime: Int,
    val recaptchaResponseToken: String?,
    val recaptchaError: String?,
    val avatarDimensions: AvatarSize?,
    val supportedLanguages: List<String>
) {
    /**
     * The password is printed as *** so logging these params does not expose it; every other
     * property is printed as is.
     */
    override fun toString(): String {
        return "LoginParams(id=$id, password=***, countryCode=$countryCode, countryIsoCode=$countryIsoCode, isSmartLockLogin=$isSmartLockLogin, recaptchaResponseTime=$recaptchaResponseTime, recaptchaResponseToken=$recaptchaResponseToken, recaptchaError=$recaptchaError, avatarDimensions=$avatarDimensions, supportedLanguages=$supportedLanguages)"
    }
}
