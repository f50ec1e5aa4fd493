package com.netflix.android.api.netflixsdk

/**
 * The SDK's own locale: language (with a script suffix such as "zh-Hant"), country and variant.
 */
class Locale(
    @JvmField val language: String?,
    @JvmField val country: String?,
    @JvmField val variant: String?
) {
    override fun toString(): String = "Locale{language=$language, country=$country, variant=$variant}"
}
