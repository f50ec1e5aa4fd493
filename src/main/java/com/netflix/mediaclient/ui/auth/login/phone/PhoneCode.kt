package com.netflix.mediaclient.ui.auth.login.phone

/**
 * A country for phone sign-in: its ISO region [id], display [name] and dialling [code].
 */
data class PhoneCode(val id: String, val name: String, val code: String) {
    /** The dialling code as sent with a phone sign-in ("+44"), or null when it is unknown. */
    val formattedCountryCode: String?
        get() = code.trim().removePrefix("+").takeIf { it.isNotEmpty() }?.let { "+$it" }
}
