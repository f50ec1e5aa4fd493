// Stand-in for the reCAPTCHA client of Google Play services (play-services-recaptcha), which no
// registry serves here. Answers come back on the real Task of play-services-tasks.
package com.google.android.gms.recaptcha

import android.app.Activity
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.atomic.AtomicInteger

object Recaptcha {
    private val client = StandInClient()

    @JvmStatic
    fun getClient(activity: Activity): RecaptchaClient = client

    /**
     * Unlike the Play services client, which contacts Google's servers, this one returns
     * already-completed tasks and builds tokens locally from the site key, action and a counter.
     */
    private class StandInClient : RecaptchaClient {
        private val openHandles = mutableSetOf<RecaptchaHandle>()
        private val tokens = AtomicInteger()

        @Synchronized
        override fun init(siteKey: String): Task<RecaptchaHandle> {
            if (siteKey.isBlank()) return Tasks.forException(IllegalArgumentException("empty site key"))
            val handle = RecaptchaHandle(siteKey)
            openHandles.add(handle)
            return Tasks.forResult(handle)
        }

        @Synchronized
        override fun execute(handle: RecaptchaHandle, action: RecaptchaAction): Task<RecaptchaResultData> {
            if (handle !in openHandles) return Tasks.forException(IllegalStateException("handle not initialised or closed"))
            return Tasks.forResult(RecaptchaResultData("token-${handle.siteKey}-${action.action}-${tokens.incrementAndGet()}"))
        }

        @Synchronized
        override fun close(handle: RecaptchaHandle): Task<Boolean> = Tasks.forResult(openHandles.remove(handle))
    }
}
