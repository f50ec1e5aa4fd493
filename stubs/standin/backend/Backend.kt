// Stand-in for the game backend: an in-process GraphQL-over-HTTP server on 127.0.0.1 that answers the SDK's
// operations from a Store. Tests and the example start it; nothing here talks to a real server.
package standin.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * How handlers plug in: each GraphQL operation name maps to an [OperationHandler]. The registry
 * [Operations.all] lists the maps of [UserOperations], [IdentityOperations] and
 * [PlayerIdentityOperations] and the NgpLogout
 * answer; a test may add or replace one with [Backend.handle]. A handler gets a [BackendCall]
 * (store, variables, the caller's session from the user-id token header, the profile guid header)
 * and returns the "data" object: a Map<String, Any?> (values: Map, List, String, Number, Boolean,
 * null) or a JSONObject. It throws [GraphQlError] for an answer with "errors", [HttpError] for an
 * HTTP status (e.g. 401, 500, 503). [BackendCall.startSession] issues a user-id token, sent back in
 * the [TOKEN_HEADER] and [USER_ID_HEADER] response headers. Handlers run one at a time.
 */
fun interface OperationHandler {
    fun handle(call: BackendCall): Any?
}

class GraphQlError(message: String) : Exception(message)

class HttpError(val status: Int, message: String) : Exception(message)

class BackendCall(
    val store: Store,
    val operationName: String,
    val query: String,
    val variables: Map<String, Any?>,
    val headers: Map<String, String>,
) {
    /** The session of the user-id token the request carries, or null. */
    val session: Store.Session? = store.session(headers[TOKEN_HEADER])
    val account: Store.Account? get() = session?.let { store.account(it.accountId) }
    /** The profile the caller's token acts for. */
    val profile: Store.Profile? get() = session?.let { store.findProfile(it.profileGuid) }
    /** The profile guid the request names (X-Netflix-Internal-Profile-Guid), e.g. a switch target. */
    val profileGuid: String? = headers[PROFILE_GUID_HEADER]

    /** The token issued by this call, answered in the response headers. */
    var issued: Store.Session? = null
        private set

    fun requireSession(): Store.Session = session ?: throw HttpError(401, "No valid user-id token")

    fun startSession(account: Store.Account, profile: Store.Profile): Store.Session =
        store.newSession(account, profile).also { issued = it }

    fun endSession() {
        session?.let { store.endSession(it.token) }
    }
}

object Operations {
    val ngpLogout = OperationHandler { call ->
        val session = call.session
        call.endSession()
        mapOf("ngpLogout" to if (session != null) {
            mapOf("__typename" to "NGPLogoutSuccess", "message" to "Signed out")
        } else {
            mapOf("__typename" to "NGPLogoutFailure", "reason" to "No signed-in user")
        })
    }

    fun all(): Map<String, OperationHandler> =
        UserOperations.handlers + IdentityOperations.handlers + PlayerIdentityOperations.handlers + ("NgpLogout" to ngpLogout)
}

class Backend(val store: Store = Store()) : Closeable {
    private val handlers: MutableMap<String, OperationHandler> = Collections.synchronizedMap(Operations.all().toMutableMap())
    /** Every call that reached a handler, in order. */
    val calls: MutableList<BackendCall> = Collections.synchronizedList(mutableListOf())
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val executor: ExecutorService = Executors.newCachedThreadPool { Thread(it, "backend-standin").apply { isDaemon = true } }

    /** The API URL to give the SDK. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/graphql"

    init {
        server.createContext("/") { exchange -> exchange.use { serve(it) } }
        server.executor = executor
    }

    fun handle(operationName: String, handler: OperationHandler) {
        handlers[operationName] = handler
    }

    fun start(): Backend = apply { server.start() }

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun serve(exchange: HttpExchange) {
        val (status, body) = try {
            if (exchange.requestMethod != "POST") throw HttpError(405, "POST only")
            val request = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            val name = request.optString("operationName")
            val handler = handlers[name] ?: throw HttpError(400, "Unknown operation '$name'")
            val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.last() }
                .let { lower -> HeaderMap(lower) }
            val call = BackendCall(store, name, request.optString("query"),
                toKotlin(request.optJSONObject("variables") ?: JSONObject()) as Map<String, Any?>, headers)
            calls += call
            val answer = try {
                JSONObject().put("data", toJson(synchronized(store) { handler.handle(call) }))
            } catch (e: GraphQlError) {
                JSONObject().put("data", JSONObject.NULL).put("errors", JSONArray().put(JSONObject().put("message", e.message)))
            }
            call.issued?.let {
                exchange.responseHeaders.add(TOKEN_HEADER, it.token)
                exchange.responseHeaders.add(USER_ID_HEADER, it.profileGuid)
            }
            200 to answer.toString()
        } catch (e: HttpError) {
            e.status to JSONObject().put("error", e.message).toString()
        } catch (e: Exception) {
            500 to JSONObject().put("error", e.toString()).toString()
        }
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** Header lookup ignoring case. */
    private class HeaderMap(private val lower: Map<String, String>) : Map<String, String> by lower {
        override fun get(key: String): String? = lower[key.lowercase()]
        override fun containsKey(key: String): Boolean = lower.containsKey(key.lowercase())
    }

    companion object {
        fun toJson(value: Any?): Any = when (value) {
            null -> JSONObject.NULL
            is Map<*, *> -> JSONObject().also { o -> value.forEach { (k, v) -> o.put(k.toString(), toJson(v)) } }
            is Iterable<*> -> JSONArray().also { a -> value.forEach { a.put(toJson(it)) } }
            else -> value
        }

        fun toKotlin(value: Any?): Any? = when (value) {
            JSONObject.NULL, null -> null
            is JSONObject -> value.keys().asSequence().associateWith { toKotlin(value.get(it)) }
            is JSONArray -> (0 until value.length()).map { toKotlin(value.get(it)) }
            else -> value
        }
    }
}

const val TOKEN_HEADER = "X-Netflix-Msl-Token"
const val USER_ID_HEADER = "X-Netflix-Msl-User-Id"
const val PROFILE_GUID_HEADER = "X-Netflix-Internal-Profile-Guid"
