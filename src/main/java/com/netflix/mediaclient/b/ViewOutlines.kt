/*
 * Sets outline-based clipping on views, and reuses one provider per configuration through a
 * file-wide map keyed by a string built from that configuration.
 */
@file:JvmName("ParseError")

package com.netflix.mediaclient.b

import android.view.View
import android.view.ViewOutlineProvider

// Providers are shared between all views using the same configuration
private val outlineProviders = mutableMapOf<String, ViewOutlineProvider>()

fun View.applyOutline(radius: Int) {
    val provider = if (radius > 0) {
        outlineProviders.getOrPut(cacheKey(radius, false)) {
            CornerOutlineProvider(false, radius, false)
        }
    } else null
    if (provider != null) {
        clipToOutline = true
    }
    // A radius of zero or less clears the provider but leaves clipToOutline at its earlier value.
    outlineProvider = provider
}

fun View.applyDefaultOutline() {
    outlineProvider = outlineProviders.getOrPut(cacheKey(fillColor = true)) {
        DefaultOutlineProvider()
    }.also {
        clipToOutline = true
    }
}

private fun cacheKey(outerRadius: Int? = null, rounded: Boolean? = null, fillColor: Boolean? = null) =
    "$outerRadius|$rounded|$fillColor"
