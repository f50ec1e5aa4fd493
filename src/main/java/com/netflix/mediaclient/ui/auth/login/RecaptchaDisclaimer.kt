/*
 * Shows the short disclaimer with a clickable link; a tap replaces it with the full text, drops
 * link handling and notifies the listener. The expanded flag makes later setupClickableLearnMore
 * calls do nothing, so the notice cannot collapse again.
 */
package com.netflix.mediaclient.ui.auth.login

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.netflix.nfgsdk.R

/**
 * The reCAPTCHA notice of the login form. Its "Learn more" link expands it to the full text.
 */
class RecaptchaDisclaimer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {

    fun interface OnExpandListener {
        fun onExpand()
    }

    private var onExpandListener: OnExpandListener? = null
    private var expanded = false

    init {
        // Runs during construction, after expanded is initialized to false, so the link is present
        // as soon as the view exists.
        setupClickableLearnMore()
    }

    fun setOnExpandListener(listener: OnExpandListener) {
        onExpandListener = listener
    }

    /** Appends the clickable "Learn more" link unless the notice is already expanded. */
    fun setupClickableLearnMore() {
        if (expanded) return
        val learnMore = context.getString(R.string.recaptcha_learn_more)
        val span = object : ClickableSpan() {
            override fun onClick(widget: View) = expand()
        }
        text = SpannableStringBuilder(context.getString(R.string.recaptcha_disclaimer)).append(' ').apply {
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the link.
            append(learnMore, span, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // Without LinkMovementMethod the ClickableSpan would get no taps.
        movementMethod = LinkMovementMethod.getInstance()
    }

    private fun expand() {
        expanded = true
        text = context.getString(R.string.recaptcha_disclaimer) + " " + context.getString(R.string.recaptcha_disclaimer_details)
        // Link handling is cleared because the expanded text has no link left.
        movementMethod = null
        onExpandListener?.onExpand()
    }
}
