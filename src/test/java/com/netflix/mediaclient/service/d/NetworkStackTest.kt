/*
 * Tests the network path for GraphQL calls. The MSL and network agents share one registry against
 * a local backend. Each test sends a raw Volley request or a repository call, then checks what the
 * backend received and what came back. The cases cover the session token, holding requests until
 * MSL is ready, unknown profiles, HTTP errors, throttling, timeouts and how Apollo exceptions are
 * mapped.
 */
package com.netflix.mediaclient.service.d

import android.app.Application
import android.os.Looper
import com.apollographql.apollo3.exception.ApolloException
import com.apollographql.apollo3.exception.ApolloHttpException
import com.apollographql.apollo3.exception.ApolloNetworkException
import com.netflix.android.volley.e.ThrottledInputStream
import com.netflix.mediaclient.net.WrappedVolleyIOException
import com.netflix.mediaclient.service.ServiceRegistryImpl
import com.netflix.mediaclient.util.SdkPreferences
import com.netflix.nfgsdk.internal.GameAppContext
import com.netflix.nfgsdk.internal.PlatformClientContext
import com.netflix.nfgsdk.internal.graphql.data.NgpLogoutMutation
import com.netflix.nfgsdk.internal.graphql.impl.request.NetflixApolloMslVolleyRequest
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.backend.Backend
import standin.backend.GraphQlError
import standin.backend.HttpError
import standin.backend.TestBackend
import java.net.SocketTimeoutException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import com.netflix.mediaclient.service.msl.MslAgent

@RunWith(RobolectricTestRunner::class)
class NetworkStackTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private lateinit var backend: Backend
    private lateinit var msl: MslAgent
    private lateinit var network: NetworkAgentImpl

    @Before
    fun setUp() {
        backend = TestBackend.start(context)
    }

    @After
    fun tearDown() {
        backend.close()
        // The throttle limit and the debug flag are process-wide and
        // debugSpeedSettingThrottlesResponses changes them, so both are reset after every test.
        ThrottledInputStream.setLimit(-1)
        com.netflix.mediaclient.util.SystemUtils.isDebugBuild = false
    }

    /** The MSL and network agents in one registry, as the platform joins them; [startMsl] false leaves MSL unstarted. */
    private fun startAgents(startMsl: Boolean = true) {
        val clientContext = PlatformClientContext(context, GameAppContext(context))
        msl = MslAgent(clientContext)
        network = NetworkAgentImpl(clientContext, mutableListOf(), com.netflix.mediaclient.net.NetworkManager())
        val registry = ServiceRegistryImpl(clientContext, listOf(network, msl))
        // Both agents are attached to the registry before either is initialized.
        network.attach(registry)
        msl.attach(registry)
        if (startMsl) {
            // When startMsl is true, MSL is started and awaited first, so network starts with MSL
            // ready; false lets a test start MSL later.
            msl.init(null)
            await { msl.isReady() }
        }
        network.init(null)
        await { network.isReady() }
    }

    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) fail("timed out")
            Thread.sleep(10)
        }
    }

    private fun rawRequest(operationName: String, profileGuid: String? = null): Pair<NetflixApolloMslVolleyRequest, CompletableFuture<Any>> {
        val result = CompletableFuture<Any>()
        val body = """{"operationName":"$operationName","query":"mutation $operationName { x }","variables":{}}"""
        // The callback completes the future with the error when there is one and otherwise with
        // the answer, so a test gets one value and checks its type.
        return NetflixApolloMslVolleyRequest(backend.url, operationName, body, profileGuid, true) { answer, error ->
            result.complete(error ?: answer)
        } to result
    }

    @Test
    fun operationReachesBackendOverHttpWithTokenAndIsParsedBack() {
        val account = backend.store.addAccount(email = "a@example.com", password = "pw")
        val session = backend.store.newSession(account, account.primaryProfile)
        startAgents()
        // Hands MSL the session token and profile as response headers would, and the assertions
        // then check that the backend saw that token and profile.
        msl.onResponseHeaders(mapOf(MslAgent.TOKEN_HEADER to session.token, MslAgent.USER_ID_HEADER to session.profileGuid))

        val response = runBlocking {
            network.getGraphQlRepository().mutate(mutation = NgpLogoutMutation(), operationId = session.profileGuid, authorized = true)
        }

        assertEquals("Signed out", response.dataAssertNoErrors().ngpLogout?.onNGPLogoutSuccess?.message)
        assertTrue(backend.url.startsWith("http://127.0.0.1:"))
        val call = backend.calls.single()
        assertEquals(session.token, call.session?.token)
        assertEquals(session.profileGuid, call.profileGuid)
        // The logout mutation ended the session on the backend.
        assertTrue(backend.store.sessions.isEmpty())
    }

    @Test
    fun mslRequestMadeBeforeMslAgentIsReadyIsHeldThenSent() {
        startAgents(startMsl = false)
        val (request, result) = rawRequest("NgpLogout")

        // false means the request could not be sent now. The 200 ms with no backend call shows it
        // was held, and it arrives only after msl.init.
        assertFalse(network.sendRequest(request))
        Thread.sleep(200)
        assertTrue(backend.calls.isEmpty())

        msl.init(null)
        await { result.isDone }
        assertTrue(result.get() is String)
        assertEquals(1, backend.calls.size)
    }

    @Test
    fun requestForProfileUnknownToMslIsNotSent() {
        startAgents()
        val (request, result) = rawRequest("NgpLogout", profileGuid = "prof-unknown")

        // For a profile MSL does not know, the raw request is refused and the repository call
        // throws ApolloNetworkException. 200 ms later nothing has reached the backend and the
        // future is still open.
        assertFalse(network.sendRequest(request))
        val thrown = runBlocking {
            try {
                network.getGraphQlRepository().mutate(mutation = NgpLogoutMutation(), operationId = "prof-unknown")
                null
            } catch (e: ApolloNetworkException) {
                e
            }
        }

        assertTrue(thrown != null)
        Thread.sleep(200)
        assertFalse(result.isDone)
        assertTrue(backend.calls.isEmpty())
    }

    @Test
    fun serverErrorStatusSurfacesAsServerErrorWrappedInIOException() {
        // The NgpLogout handler is replaced with one that answers HTTP 503.
        backend.handle("NgpLogout") { throw HttpError(503, "down") }
        startAgents()
        val (request, result) = rawRequest("NgpLogout")

        assertTrue(network.sendRequest(request))
        val error = result.get(10, TimeUnit.SECONDS)

        // The server error reaches the callback wrapped in WrappedVolleyIOException, which keeps
        // the 503 in its network response.
        assertTrue(error is WrappedVolleyIOException)
        assertEquals(503, (error as WrappedVolleyIOException).serverError.networkResponse.statusCode)
    }

    @Test
    fun debugSpeedSettingThrottlesResponses() {
        backend.handle("Big") { mapOf("blob" to "x".repeat(48_000)) }
        com.netflix.mediaclient.util.SystemUtils.isDebugBuild = true
        // The debug flag and the speed preference are both set before the agents start.
        SdkPreferences.putString(context, "debug_network_speed_key", "256kbps")
        startAgents()
        val (request, result) = rawRequest("Big")

        val start = System.currentTimeMillis()
        assertTrue(network.sendRequest(request))
        val answer = result.get(20, TimeUnit.SECONDS)
        val elapsed = System.currentTimeMillis() - start

        // The answer is longer than 48,000 because the blob is wrapped in the JSON response body.
        assertTrue(answer is String && answer.length > 48_000)
        // 48 KB at 256 kbit/s (32 KB/s) takes about 1.5 s.
        assertTrue("took $elapsed ms", elapsed >= 1_000)
    }

    @Test
    fun exchangeLongerThanRequestTimeoutFailsWithSocketTimeout() {
        backend.handle("Slow") { Thread.sleep(3_000); emptyMap<String, Any?>() }
        startAgents()
        val (request, result) = rawRequest("Slow")
        // A 300 ms request timeout against a 3 s handler, so SocketTimeoutException must arrive
        // well within the 2 s wait.
        request.retryPolicy = com.netflix.msl.client.d.RequestTimeoutPolicy(300)

        assertTrue(network.sendRequest(request))

        assertTrue(result.get(2, TimeUnit.SECONDS) is SocketTimeoutException)
    }

    @Test
    fun repositoryReportsHttpStatusAndGraphQlErrorsAsApolloExceptions() {
        startAgents()
        val repository = network.getGraphQlRepository()
        // Returns the ApolloException thrown by the call or by dataAssertNoErrors, or null when
        // neither throws.
        suspend fun failure(): ApolloException? = try {
            repository.mutate(mutation = NgpLogoutMutation(), authorized = false).dataAssertNoErrors()
            null
        } catch (e: ApolloException) {
            e
        }

        backend.handle("NgpLogout") { throw HttpError(503, "down") }
        // An HTTP error status becomes an ApolloHttpException carrying that statusCode.
        assertEquals(503, (runBlocking { failure() } as ApolloHttpException).statusCode)

        backend.handle("NgpLogout") { throw GraphQlError("nope") }
        val graphQlFailure = runBlocking { failure() }
        // A GraphQL error gives an ApolloException that is neither the HTTP kind nor the network
        // kind.
        assertTrue(graphQlFailure != null && graphQlFailure !is ApolloHttpException && graphQlFailure !is ApolloNetworkException)
    }
}
