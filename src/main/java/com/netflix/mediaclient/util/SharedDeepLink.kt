/*
 * Builds a shared deep link from an Intent's extras when another app passed a shared uuid together
 * with an accepted source. It also offers a Glide target that puts a loaded drawable on a view's
 * background. fromIntent is the only path that checks the extras; the public no-argument
 * constructor and public fields let callers set uuid and source with no check.
 */
package com.netflix.mediaclient.util

import android.content.Intent
import android.graphics.drawable.Drawable
import android.view.View
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.netflix.mediaclient.Log

class SharedDeepLink {
    @JvmField
    var uuid: String? = null
    @JvmField
    var source: String? = null

    constructor()

    /**
     * Only fromIntent calls this constructor, so a context built with it has passed both the uuid
     * check and the source check.
     */
    private constructor(uuid: String?, source: String?) {
        this.uuid = uuid
        this.source = source
    }

    /**
     * Used by the log line in fromIntent for a found link; a null field prints as null inside the
     * quotes.
     */
    override fun toString(): String {
        return "DeepLinkSharedContext{" +
                "uuid='" + uuid + '\'' +
                ", source='" + source + '\'' +
                '}'
    }

    /**
     * onLoadCleared does nothing, so the view keeps the last drawable as its background after the
     * load is cleared.
     */
    class BackgroundTarget(private val view: View) : CustomTarget<Drawable>() {
        override fun onLoadCleared(placeholder: Drawable?) {}
        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
            applyBackground(resource, transition)
        }

        fun applyBackground(resource: Drawable, transition: Transition<in Drawable>?) {
            view.background = resource
        }

    }

    companion object {

        @JvmStatic
        fun fromIntent(intent: Intent?): SharedDeepLink? {
            if (intent == null) return null
            Log.JSONException("DeepLinkSharedContext", "Checking for deep link from other app", intent)
            val source = intent.getStringExtra("source")
            val uuid = intent.getStringExtra("sharedUuid")
            // An empty or missing sharedUuid returns null before source is looked at. With a uuid
            // present, source must equal "samurai" ignoring case, so "Samurai" passes but a null
            // source does not.
            return if (StringUtils.isEmpty(uuid)) {
                Log.NetworkError("DeepLinkSharedContext", "Deep link not found.")
                null
            } else if ("samurai".equals(source, ignoreCase = true)) {
                val sharedContext = SharedDeepLink(uuid, source)
                Log.AuthFailureError("DeepLinkSharedContext", "Deep link found: %s", sharedContext)
                sharedContext
            } else {
                Log.AuthFailureError("DeepLinkSharedContext", "Source is not streaming app, but %s", source)
                null
            }
        }
    }
}
