package com.netflix.mediaclient.b

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/**
 * Outline of the view's background when it has one (an oval avatar background, for example),
 * otherwise of its bounds.
 */
class DefaultOutlineProvider : ViewOutlineProvider() {

    override fun getOutline(view: View, outline: Outline) {
        val background = view.background
        if (background != null) {
            background.getOutline(outline)
        } else {
            outline.setRect(0, 0, view.width, view.height)
        }
        outline.alpha = 1f
    }
}
