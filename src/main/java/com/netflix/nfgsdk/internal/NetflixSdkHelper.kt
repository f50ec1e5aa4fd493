/*
 * Two static entry points, callable from Java through @JvmStatic, share no state beyond the
 * constants. logDeepLink builds a deep link path from an intent: the intent's data URI, plus a
 * source parameter taken first from the SharedDeepLink wrapper and otherwise from the URI's own
 * query. It then adds that path, and the wrapper's uuid when there is a wrapper, to the Logger
 * context. buildSdkState maps the user agent's current profile and app language into a
 * NetflixProfile that carries a Locale. The game profile of the state passed in is kept as it is.
 */
package com.netflix.nfgsdk.internal

import android.content.Intent
import android.net.Uri
import com.netflix.android.api.netflixsdk.Locale
import com.netflix.android.api.netflixsdk.NetflixProfile
import com.netflix.android.api.netflixsdk.NetflixSdkState
import com.netflix.cl.Logger
import com.netflix.cl.model.context.DeepLinkInput
import com.netflix.cl.model.context.DeepLinkSharedContext
import com.netflix.mediaclient.Log
import com.netflix.mediaclient.service.user.UserAgent
import com.netflix.mediaclient.servicemgr.interface_.user.UserProfile
import com.netflix.mediaclient.util.SharedDeepLink
import com.netflix.mediaclient.util.StringUtils
import java.util.regex.Pattern

/**
 * Deep link logging and building of the SDK state from the current user profile.
 */
open class NetflixSdkHelper internal constructor() {

    companion object {

        private const val TAG = "nf_nfgSdk"
        private const val SOURCE = "source"
        private const val AND = "&"
        private const val QUESTION_MARK = "?"

        /**
         * Appends "source=<value>" only when StringUtils.isNotEmpty accepts
         * the source. The separator is "?" when isEmpty accepts the query and "&"
         * otherwise. A null uri gets no separator at all.
         */
        private fun appendSource(builder: StringBuilder, uri: Uri?, source: String?) {
            if (StringUtils.isNotEmpty(source)) {
                if (uri != null) {
                    if (StringUtils.isEmpty(uri.query)) {
                        builder.append(QUESTION_MARK)
                    } else {
                        builder.append(AND)
                    }
                }
                builder.append(SOURCE).append("=").append(source)
            }
        }

        /**
         * Returns every value of the source query parameter. It gives null for a null URI, or when
         * getQueryParameters throws, which Android's Uri does for an opaque URI.
         */
        private fun getSourceList(uri: Uri?): List<String?>? {
            if (uri == null) {
                return null
            }
            return try {
                uri.getQueryParameters(SOURCE)
            } catch (e: Throwable) {
                Log.NoConnectionError(TAG + "_deep_link", e, "error retrieving source from deeplink uri")
                null
            }
        }

        @JvmStatic
        fun logDeepLink(intent: Intent?) {
            if (intent == null) {
                return
            }

            val requestWrapper: SharedDeepLink? = SharedDeepLink.fromIntent(intent)
            val data: Uri? = intent.data
            // With no data URI the path starts empty, so a source alone gives "source=x" with no
            // separator before it.
            val deepLinkPathBuilder = data?.let { StringBuilder(it.toString()) } ?: StringBuilder()

            if ((requestWrapper != null)
                && StringUtils.isNotEmpty(requestWrapper.source)
            ) {
                appendSource(builder = deepLinkPathBuilder, uri = data, source = requestWrapper.source)
            } else {
                val sources: List<String?>? = getSourceList(data)
                if ((sources != null) && sources.size > 0) {
                    val source: String? = sources[0]
                    appendSource(builder = deepLinkPathBuilder, uri = data, source = source)
                }
            }
            val deepLinkPath: String = deepLinkPathBuilder.toString()
            // An empty path (no data and no source) adds no DeepLinkInput. The shared-context uuid
            // is still added whenever a wrapper exists.
            if (StringUtils.isNotEmpty(deepLinkPath)) {
                Log.AuthFailureError(TAG + "_deep_link", "deeplink logging %s", deepLinkPath)
                Logger.addContext(DeepLinkInput(deepLinkPath, 1.0))
            }
            if (requestWrapper != null) {
                Logger.addContext(DeepLinkSharedContext(requestWrapper.uuid))
            }
        }

        /**
         * build current state with updated info from netflix
         */
        @JvmStatic
        fun buildSdkState(userAgent: UserAgent, currentState: NetflixSdkState): NetflixSdkState {
            // A null current profile gives a state whose user profile is null, with the game
            // profile still carried over.
            val currentUserProfile: UserProfile? = userAgent.currentProfile
            val netflixUserProfile: NetflixProfile?

            if (currentUserProfile != null) {
                // Log.JSONException() gates each extra log call in this method, so the profile is
                // only formatted when it returns true.
                if (Log.JSONException()
                ) {
                    Log.AuthFailureError(TAG, "Current user profile: %s", currentUserProfile)
                }

                // Any of these may be null; they go into NetflixProfile unchanged.
                val profileId: String? = currentUserProfile.gamerProfileId
                val loggingId: String? = currentUserProfile.loggingId
                val accessToken: String? = currentUserProfile.gamerAccessToken
                val ucid: String? = currentUserProfile.ucid
                // Convert the language string to a locale
                var language: String? = null
                var country: String? = null
                var variant: String? = null
                val langCountry = userAgent.currentAppLanguage
                if (Log.JSONException()) {
                    Log.AuthFailureError(TAG, "getLocale:: langCountry: %s", langCountry)
                }
                // The string is split on "-": one part gives the language only, two add the
                // country, three add the variant. Four or more parts leave all three null.
                // Example: "pt-BR" gives language "pt" and country "BR".
                if (langCountry != null) {
                    val langCountryArr = Pattern.compile("-").split(langCountry)
                    if (langCountryArr.size == 1) {
                        language = langCountryArr[0]
                    } else if (langCountryArr.size == 2) {
                        language = langCountryArr[0]
                        country = langCountryArr[1]
                    } else if (langCountryArr.size == 3) {
                        language = langCountryArr[0]
                        country = langCountryArr[1]
                        variant = langCountryArr[2]
                    }
                }
                // Chinese and Cantonese get a script suffix. "zh-TW" gives language "zh-Hant" with
                // country "TW", and "zh-CN" or a bare "zh" gives "zh-Hans".
                if (language != null && language.equals("zh", ignoreCase = true)
                    ||
                    language != null && language.equals("yue", ignoreCase = true)
                ) {
                    // The country is upper-cased with the default locale before matching, so
                    // "zh-tw" is treated like "zh-TW". "yue" follows the same lists, so "yue-HK"
                    // gives "yue-Hant".
                    when (country?.uppercase(java.util.Locale.getDefault())) {
                        "AU", "BN", "HK", "ID", "MO", "TW", "US", "VN" -> {
                            language = "$language-Hant"
                            if (Log.JSONException()) {
                                Log.NetworkError(TAG, "getLocale:: adding: Hant")
                            }
                        }

                        else -> {
                            language = "$language-Hans"
                            if (Log.JSONException()) {
                                Log.NetworkError(TAG, "getLocale:: adding: Hans")
                            }
                        }
                    }
                }
                // This Locale is com.netflix.android.api.netflixsdk.Locale, not java.util.Locale.
                val currentLocale = Locale(language, country, variant)

                netflixUserProfile = NetflixProfile(
                    profileId,
                    loggingId,
                    accessToken,
                    ucid,
                    currentLocale
                )

                if (Log.JSONException()) {
                    Log.AuthFailureError(TAG, "Returned Netflix user profile: %s", netflixUserProfile)
                }
            } else {
                netflixUserProfile = null
            }

            // Only the user-side profile is rebuilt; the game profile comes unchanged from
            // currentState.
            val currentGameProfile: NetflixProfile? = currentState.currentProfile
            return NetflixSdkState(netflixUserProfile, currentGameProfile)
        }
    }
}
