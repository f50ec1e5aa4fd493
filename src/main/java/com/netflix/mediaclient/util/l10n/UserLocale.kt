package com.netflix.mediaclient.util.l10n

import java.util.Locale

/**
 * The app's locale, from a BCP 47 language tag such as "en-US".
 */
class UserLocale(languageTag: String) {
    private val locale: Locale = Locale.forLanguageTag(languageTag)

    fun toLocale(): Locale = locale

    /** The region (country code), or null when the tag has none. */
    fun region(): String? = locale.country.ifEmpty { null }

    override fun toString(): String = locale.toLanguageTag()
}
