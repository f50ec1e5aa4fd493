package com.netflix.mediaclient.b

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/**
 * Rounded-corner outline of [radius] px. [oval] gives an oval instead; [topCornersOnly] rounds only
 * the top corners by extending the rounded rectangle below the view.
 */
class CornerOutlineProvider(
    private val oval: Boolean,
    private val radius: Int,
    private val topCornersOnly: Boolean
) : ViewOutlineProvider() {

    override fun getOutline(view: View, outline: Outline) {
        when {
            oval -> outline.setOval(0, 0, view.width, view.height)
            topCornersOnly -> outline.setRoundRect(0, 0, view.width, view.height + radius, radius.toFloat())
            else -> outline.setRoundRect(0, 0, view.width, view.height, radius.toFloat())
        }
    }
}
