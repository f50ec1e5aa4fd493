/*
 * Tests MslAgent on its persisted token state and one network-speed lookup. A token and user id
 * taken from response headers survive into later agent instances until an MSL logout clears them.
 * A prepared profile switch borrows the source profile's token and PIN for a single header
 * request. Each agent comes from startedAgent, which idles the Robolectric main looper until the
 * agent reports ready, so persisted state is loaded before any assertion runs.
 */
package com.netflix.mediaclient.service.msl

import android.os.Looper
import com.netflix.mediaclient.net.d.NetworkSpeedPreset
import com.netflix.nfgsdk.internal.GameAppContext
import com.netflix.nfgsdk.internal.PlatformClientContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MslAgentTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Builds and inits an agent, then idles the main looper in 10 ms steps until isReady or 10
     * seconds pass; it returns the agent even after a timeout, so a slow init shows up as a failed
     * assertion.
     */
    private fun startedAgent(): MslAgent {
        val agent = MslAgent(PlatformClientContext(context, GameAppContext(context)))
        agent.init(null)
        val end = System.currentTimeMillis() + 10_000
        while (!agent.isReady() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return agent
    }

    @Test
    fun tokensFromAnswersSurviveRestartUntilMslLogout() {
        val first = startedAgent()
        first.onResponseHeaders(mapOf(MslAgent.TOKEN_HEADER to "tok-1", MslAgent.USER_ID_HEADER to "prof-1"))
        // This token arrives without a user id header, and the assertions below still expect
        // tok-1, so such a token must not replace the stored one.
        first.onResponseHeaders(mapOf(MslAgent.TOKEN_HEADER to "tok-x"))
        first.setCurrentUserId("prof-1")

        // A second agent on the same application context acts as a process restart and sees only
        // what the first agent persisted.
        val restarted = startedAgent()
        assertTrue(restarted.isUserKnown("prof-1"))
        assertEquals("prof-1", restarted.getCurrentUserId())
        // An empty user id with authorized true still yields the stored token, while authorized
        // false yields no headers even for a known user.
        assertEquals(mapOf(MslAgent.TOKEN_HEADER to "tok-1"), restarted.mslHeaders("", authorized = true))
        assertEquals(emptyMap<String, String>(), restarted.mslHeaders("prof-1", authorized = false))

        // New agents made after the logout no longer know the user or a current id, so the logout
        // clears persisted state, not just this instance.
        restarted.requestMslLogout()
        assertFalse(startedAgent().isUserKnown("prof-1"))
        assertNull(startedAgent().getCurrentUserId())
    }

    @Test
    fun profileSwitchUsesSourceTokenAndPinOnce() {
        val agent = startedAgent()
        // The switch is prepared before any token exists for the source profile, so the target
        // stays unknown until one arrives.
        agent.prepareProfileSwitch("prof-1", "prof-2", "1234")
        assertFalse("no token for the source yet", agent.isUserKnown("prof-2"))

        agent.onResponseHeaders(mapOf(MslAgent.TOKEN_HEADER to "tok-1", MslAgent.USER_ID_HEADER to "prof-1"))
        assertTrue(agent.isUserKnown("prof-2"))
        assertEquals(mapOf(MslAgent.TOKEN_HEADER to "tok-1", MslAgent.PIN_HEADER to "1234"), agent.mslHeaders("prof-2", true))
        // The second call returns nothing and the target becomes unknown again, so a prepared
        // switch serves exactly one header request.
        assertEquals(emptyMap<String, String>(), agent.mslHeaders("prof-2", true))
        assertFalse(agent.isUserKnown("prof-2"))
    }

    @Test
    fun speedPresetLookupFallsBackToNoLimit() {
        // "256kbps" gives 256,000 bits per second; an unknown key and a null key both give -1,
        // which the test name reads as no limit.
        assertEquals(256_000L, NetworkSpeedPreset.fromKey("256kbps").bitsPerSecondLimit())
        assertEquals(-1L, NetworkSpeedPreset.fromKey("bogus").bitsPerSecondLimit())
        assertEquals(-1L, NetworkSpeedPreset.fromKey(null).bitsPerSecondLimit())
    }
}
