package com.netflix.nfgsdk.databinding

import android.view.View

/** The child view [id] of a bound layout; a layout without it is a build fault. */
internal fun <T : View> View.requireView(id: Int): T =
    findViewById(id) ?: throw IllegalStateException("Missing view ${resources.getResourceEntryName(id)}")
