/*
 * Tests how NetflixPlatform starts its agents. It covers the real factory with and without a
 * backend, logging while offline, and hand-built TestAgents. The TestAgents check failure
 * handling, dependency order, the start timeout and AgentInitializer's dependency rules. Each test
 * registers a Results callback, calls initialize, and spins the main looper until the platform
 * answers.
 */
package com.netflix.mediaclient.service

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import com.netflix.cl.Logger
import com.netflix.cl.model.event.discrete.AppHeartbeat
import com.netflix.cl.model.event.discrete.DebugEvent
import com.netflix.cl.model.event.discrete.game.ErrorOccurred
import com.netflix.mediaclient.StatusCode
import com.netflix.mediaclient.android.app.CommonStatus
import com.netflix.mediaclient.android.app.SdkStatuses
import com.netflix.mediaclient.android.app.Status
import com.netflix.mediaclient.service.logging.NgpLogging
import com.netflix.mediaclient.service.user.UserAgent
import com.netflix.nfgsdk.internal.GameAppContext
import com.netflix.nfgsdk.internal.PlatformClientContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.backend.TestBackend
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlatformStartTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val clientContext = PlatformClientContext(context, GameAppContext(context))

    /** Records what the platform reports. */
    private class Results : InitCallback {
        val successes = ArrayList<UserAgent?>()
        val failures = ArrayList<Status>()
        // Both kinds of answer are counted, so count > 0 means the platform has answered at all,
        // and a count above 1 would mean it answered twice.
        val count get() = successes.size + failures.size
        override fun onInitSuccess(userAgent: UserAgent?) { successes.add(userAgent) }
        override fun onInitFailure(status: Status) { failures.add(status) }
    }

    /** An agent whose start runs [onStart]; it completes only when [onStart] says so. */
    private inner class TestAgent(private val name: String, dependencies: List<String> = emptyList(), val onStart: TestAgent.() -> Unit = { succeed() }) :
        AgentImpl(clientContext, dependencies) {
        override fun agentName() = name
        // doInit runs onStart with the agent as its receiver, so a block can call succeed() at
        // once, later, or never; the default succeeds at once.
        override fun doInit() = onStart()
        // Reports OK to AgentImpl; timeoutIsReportedOnce calls it after the timeout to check that
        // a second answer is ignored.
        fun succeed() = onInitComplete(CommonStatus.OK)
    }

    /**
     * Spins the main looper every 5 ms until condition holds, and fails the test after 10 s.
     */
    private fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(5)
        }
    }

    private fun start(platform: NetflixPlatform): Results = Results().also {
        platform.registerCallback(it)
        platform.initialize()
    }

    @Test
    fun platformStartsThroughTheRealFactory() {
        // use closes the backend when the block ends, including on a failed assertion.
        TestBackend.start(context).use {
            val platform = NetflixPlatformProvider.createNetflixPlatform(clientContext)
            val results = start(platform)
            await("platform start") { results.count > 0 }

            val registry = platform.getServiceRegistry()
            assertEquals(emptyList<Status>(), results.failures)
            // The success callback must carry the registry's own UserAgent instance, and single()
            // also proves that exactly one success was reported.
            assertSame(registry.getAgent(UserAgent::class.java), results.successes.single())
            // The agents are looked up by name, and !! turns a missing agent into a test failure
            // instead of a false readiness check.
            listOf("network", "msl", "deviceAuth", "user", "logging", "gameSession").forEach {
                assertTrue("$it ready", registry.getAgentByName(it)!!.isReady())
            }
            assertNotNull(registry.getAgent(NgpLogging::class.java))

            // A callback registered after the result is answered at once.
            val late = Results()
            // The callback is registered after the platform has answered, yet it receives the
            // success during registerCallback, with no looper idling in between.
            platform.registerCallback(late)
            assertEquals(1, late.successes.size)

            // The last sdkInit debug event logged during start must carry StatusCode.OK's value.
            val initEvent = Logger.loggedEvents().filterIsInstance<DebugEvent>().last { it.data.getString("type") == "sdkInit" }
            assertEquals(StatusCode.OK.value, initEvent.data.getInt("statusCode"))
        }
    }

    @Test
    fun loggedEventsWaitOfflineAndAreSentWhenTheNetworkReturns() {
        TestBackend.start(context).use {
            val platform = NetflixPlatformProvider.createNetflixPlatform(clientContext)
            val results = start(platform)
            await("platform start") { results.count > 0 }
            val logging = platform.getServiceRegistry().getAgent(com.netflix.mediaclient.service.logging.NgpLoggingImpl::class.java)!!
            val sent = ArrayList<Any>()
            // Replacing delivery captures each sent batch in sent, so the test sees what logging
            // would send.
            logging.delivery = { sent.addAll(it) }
            val manager = context.getSystemService(ConnectivityManager::class.java)
            val connectivity = shadowOf(manager)
            @Suppress("DEPRECATION") val online = manager.activeNetworkInfo

            // With no active network, a flushed heartbeat must stay pending and must not reach
            // delivery.
            connectivity.setActiveNetworkInfo(null)
            Logger.logEvent(AppHeartbeat())
            Logger.flush()
            assertTrue(logging.hasPendingEvents())
            assertEquals(emptyList<Any>(), sent)

            connectivity.setActiveNetworkInfo(online)
            // Sends the connectivity broadcast once the network info is restored, then gives one
            // second of looper time for the pending heartbeat to be delivered.
            context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertFalse(logging.hasPendingEvents())
            assertTrue(sent.any { it is AppHeartbeat })
        }
    }

    @Test
    fun agentFailingInTheRealFactoryIsReported() {
        // Without the API URL setting the network agent cannot start.
        val results = start(NetflixPlatformProvider.createNetflixPlatform(clientContext))
        await("platform failure") { results.count > 0 }

        // assertSame requires the shared INIT_AGENT_FAILED instance itself, and an ErrorOccurred
        // event with that status name must also be logged.
        assertSame(SdkStatuses.INIT_AGENT_FAILED, results.failures.single())
        assertEquals(StatusCode.INIT_AGENT_FAILED, results.failures.single().statusCode)
        assertTrue(Logger.loggedEvents().filterIsInstance<ErrorOccurred>().any { it.details.errorName == StatusCode.INIT_AGENT_FAILED.name })
    }

    @Test
    fun failureStartsTheErrorBatchButNoDependents() {
        val base = TestAgent("base")
        // This agent throws in doInit, and the platform must report the exception as an
        // INIT_AGENT_FAILED failure.
        val failing = TestAgent("failing", listOf("base")) { throw IllegalStateException("boom") }
        val dependent = TestAgent("dependent", listOf("failing"))
        val errorBatch = TestAgent("reporter", listOf("dependent"))
        // errorBatch is passed in the second list and depends on dependent, which never starts. It
        // must still become ready, while dependent must not even begin init.
        val results = start(NetflixPlatformImpl(clientContext, listOf(base, failing, dependent, errorBatch), listOf(errorBatch)))
        await("failure") { results.count > 0 }
        await("error batch") { errorBatch.isReady() }

        assertSame(SdkStatuses.INIT_AGENT_FAILED, results.failures.single())
        assertTrue(base.isReady())
        assertFalse(dependent.isInitialized)
    }

    @Test
    fun dependentStartsOnlyWhenItsDependencyIsReady() {
        val first = TestAgent("first")
        var firstReadyAtStart: Boolean? = null
        val second = TestAgent("second", listOf("first")) {
            firstReadyAtStart = first.isReady()
            succeed()
        }
        // second is listed before first, so the start order has to come from the dependencies, not
        // from the list.
        val results = start(NetflixPlatformImpl(clientContext, listOf(second, first), emptyList()))
        await("start") { results.count > 0 }

        assertEquals(true, firstReadyAtStart)
        assertEquals(1, results.successes.size)
    }

    @Test
    fun timeoutIsReportedOnce() {
        // An onStart that does nothing leaves the agent started but never complete, so only the
        // timeout can answer.
        val slow = TestAgent("slow") {}
        val results = start(NetflixPlatformImpl(clientContext, listOf(slow), emptyList()))
        await("slow agent started") { slow.isInitialized }

        // After 89 s there is no answer, and one more second brings INIT_SERVICE_TIMEOUT, so the
        // timeout falls after 89 s and by 90 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(89))
        assertEquals(0, results.count)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertSame(CommonStatus.INIT_SERVICE_TIMEOUT, results.failures.single())

        // A late success is not reported again.
        slow.succeed()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, results.count)
    }

    @Test
    fun dependencyRules() {
        val a = TestAgent("a")
        val b = TestAgent("b", listOf("a"))
        val c = TestAgent("c", listOf("a", "b"))
        // The agents are passed as c, b, a. After resolving, agents holds only a, the one agent
        // with no dependencies.
        val initializer = AgentInitializer(listOf(c, b, a), emptyList())
        initializer.prepare()
        initializer.resolveDependencies()

        assertEquals(listOf(a), initializer.agents.toList())
        // Both b and c wait on a's success.
        assertEquals(setOf(b, c), initializer.getServicesDependingOnSuccess("a").toSet())
        // c needs a and b, so resolving a returns false because b is still open, and resolving b
        // returns true because it was the last.
        assertFalse(c.resolveDependency("a"))
        assertTrue(c.resolveDependency("b"))
        assertFalse(initializer.isAllInitialized)

        // An agent cannot resolve its own name or a name it does not depend on.
        expect<IllegalArgumentException> { c.resolveDependency("c") }
        expect<IllegalArgumentException> { b.resolveDependency("x") }
        // Nor may a platform hold an agent depending on itself, on an unknown agent, or a cycle.
        expect<IllegalArgumentException> { AgentInitializer(listOf(TestAgent("s", listOf("s"))), emptyList()).prepare() }
        expect<IllegalStateException> { resolved(TestAgent("d", listOf("missing"))) }
        expect<IllegalStateException> { resolved(TestAgent("x", listOf("y")), TestAgent("y", listOf("x")), a) }
    }

    private fun resolved(vararg agents: Agent) = AgentInitializer(agents.toList(), emptyList()).apply {
        prepare()
        resolveDependencies()
    }

    /**
     * Runs block and returns only if it throws a T. Any other throwable is rethrown, and a normal
     * return fails the test; reified lets the catch test t is T.
     */
    private inline fun <reified T : Throwable> expect(block: () -> Unit) {
        try {
            block()
        } catch (t: Throwable) {
            if (t is T) return
            throw t
        }
        fail("expected ${T::class.java.simpleName}")
    }
}
