/*
 * Passes discrete events straight to the shared logger, and offers a helper that fills in a
 * configuration's locale only when it lists none.
 */
package com.netflix.mediaclient.util.l10n

import android.content.res.Configuration
import com.netflix.cl.Logger
import com.netflix.cl.model.event.discrete.DiscreteEvent
import com.netflix.nfgsdk.internal.playeridentity.DiscreteEventLogger
import java.util.Locale

class ClEventSink : DiscreteEventLogger {

    override fun logEvent(event: DiscreteEvent) {
        Logger.logEvent(event)
    }

    companion object {
        @JvmStatic
        fun withLocaleIfUnset(source: Configuration, locale: Locale?): Configuration {
            // A configuration that already has locales comes back untouched; a null locale also
            // leaves it unchanged.
            if (!source.locales.isEmpty()) return source
            if (locale != null) {
                // This changes the passed object in place, and that same instance is returned.
                source.locale = locale
            }
            return source
        }
    }

}
