package com.netflix.mediaclient.ui.auth.login.phone

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import java.util.Locale

/**
 * Shows the region chosen for phone sign-in at the start of the phone field; a click opens the
 * country selector.
 */
class CountryFlagPicker @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {
    init {
        isClickable = true
        isFocusable = true
    }

    fun updateFlag(region: String) {
        text = "${region.uppercase(Locale.ROOT)} \u25BE"
        contentDescription = Locale("", region).displayCountry
    }
}
