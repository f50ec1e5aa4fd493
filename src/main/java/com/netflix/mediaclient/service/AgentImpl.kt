/*
 * Abstract base of the platform's service agents, which subclasses finish by implementing
 * doInit(). init() runs at most once, on the main thread, and hands doInit() to AgentInitExecutor.
 * onInitComplete stores the result status, then posts the init callback and every waiting ready
 * listener to the agent's handler. Readiness is success of that stored status. resolveDependency
 * tracks which named dependencies are ready. attach(registry) must run before
 * getGraphQlRepository(), which looks up the network agent through that registry.
 */
package com.netflix.mediaclient.service

import android.content.Context
import android.os.Handler
import com.netflix.cl.Logger
import com.netflix.cl.model.ErrorDetails
import com.netflix.cl.model.event.discrete.game.ErrorOccurred
import com.netflix.cl.model.game.ErrorType
import com.netflix.mediaclient.Log
import com.netflix.mediaclient.android.app.Status
import com.netflix.mediaclient.util.ThreadUtils
import com.netflix.nfgsdk.internal.PlatformClientContext
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.util.ArrayList
import java.util.Collections

abstract class AgentImpl(private val clientContext: PlatformClientContext, private val dependencies: List<String>) :
    Agent {
    val appContext: Context = clientContext.applicationContext
    protected val packageName: String = clientContext.applicationContext.packageName

    final override fun getClientContext(): PlatformClientContext = clientContext

    final override fun getDependencies(): List<String> = dependencies

    /**
     * Accessing this before assignment throws UninitializedPropertyAccessException, as
     * getGraphQlRepository() does.
     */
    lateinit var agentRepository: AgentRepository

    /** Gives the agent the registry it finds other agents in. */
    fun attach(registry: ServiceRegistry) {
        agentRepository = registry
    }

    /**
     * Only forwards to init, so start and init share the single allowed init.
     */
    fun start(listener: AgentInitListener) = init(listener)

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the agent. Every
     * callback and listener below is posted there, and constructing the agent on a thread without
     * a looper throws.
     */
    val handler: Handler = Handler()

    private var initCalled: Boolean = false

    final override fun isInitCalled(): Boolean = initCalled

    private var initCallback: AgentInitCallback? = null
    private var initStatus: Status? = null
        get() = field
        set(value) {
            field = value
        }
    private var initStartTime: Long = 0
    // Tracks which dependencies have finished initializing
    private val dependencyStates: MutableMap<String, Boolean> = dependencies.associateWith { false }.toMutableMap()
    /**
     * Used under the object lock by addReadyListener(listener) and onInitComplete.
     */
    private val readyListeners: MutableList<AgentReadyListener<in Agent>> = Collections.synchronizedList(
        ArrayList()
    )

    @Synchronized fun init(aCallback: AgentInitCallback?) {
        ThreadUtils.assertOnMain()
        Log.NetworkError(
            "nf_agent",
            "Request to init ${this::class.java.simpleName}"
        )
        // A repeated init throws in debug builds. Otherwise it returns quietly, and the second
        // callback is never stored or called.
        if (initCalled) {
            IllegalStateException("${this::class.java.simpleName} init already called!").let {
                if (com.netflix.mediaclient.util.SystemUtils.isDebugBuild) throw it
            }
            return
        }
        initCalled = true
        // Stored before the work is handed over, so onInitComplete can reach the caller whichever
        // thread completes init.
        initCallback = aCallback
        com.netflix.mediaclient.android.app.AgentInitExecutor().execute {
            Log.NetworkError(
                "nf_agent",
                "Initializing ${this::class.java.simpleName}"
            )
            // Taken inside the block, so the logged duration starts when doInit begins rather than
            // when init was requested.
            initStartTime = System.currentTimeMillis()
            // Only the failure path calls onInitComplete; a successful doInit leaves
            // completion to a separate onInitComplete call.
            try {
                doInit()
            } catch (t: Throwable) {
                Log.ParseError(
                    "nf_agent", t,
                    "Failed to initialize agent ${agentName()}"
                )
                // Every agent's failure is logged with ErrorType.drm, carrying the
                // INIT_AGENT_FAILED code as a number, its name and an entry built from the
                // throwable.
                com.netflix.mediaclient.android.app.SdkStatuses.INIT_AGENT_FAILED.let {
                    Logger.logEvent(
                        ErrorOccurred(
                            ErrorType.drm, ErrorDetails(
                                it.NoConnectionError().AuthFailureError().toString(),
                                it.NoConnectionError().name, null, Log.NetworkError(t), null
                            )
                        )
                    )
                    onInitComplete(it)
                }
            }
        }
    }

    @Throws(
        KeyManagementException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        org.json.JSONException::class
    )
    protected abstract fun doInit()

    @Synchronized fun onInitComplete(res: Status) {
        initStatus = res
        // For example, a start time of 1000 ms and completion at 1250 ms log took=250. If no
        // doInit has begun, the start time is still 0.
        val took = System.currentTimeMillis() - initStartTime
        Log.NetworkError(
            "nf_agent",
            "${this::class.java.simpleName} InitComplete errorCode=${res.NoConnectionError().AuthFailureError()} took=${took}"
        )
        initCallback?.apply {
            handler.post {
                onInitComplete(this@AgentImpl, res)
            }
        }
        // A success status gives onReady and an error status gives onFailed. A status that is
        // neither throws IllegalArgumentException before the list is cleared.
        readyListeners.forEach {
            if (isReady()) handler.post { it.onReady(this) } else {
                if (isFailed()) handler.post { it.onFailed() } else throw IllegalArgumentException("Invalid state!")
            }
        }
        // Cleared afterwards so a listener is notified once; later listeners are answered directly
        // by addReadyListener(listener).
        readyListeners.clear()
    }

    @Synchronized
    final override fun isReady(): Boolean = initStatus?.AuthFailureError() ?: false

    @Synchronized private fun isFailed(): Boolean {
        return initStatus?.ParseError() ?: false
    }

    @Synchronized
    final override fun resolveDependency(serviceAgentName: String): Boolean {
        // Comparison with the agent's own name ignores case, but membership in dependencies is
        // case-sensitive.
        require(!serviceAgentName.equals(agentName(), true) && dependencies.contains(serviceAgentName)) {
            "$serviceAgentName is not dependency of service agent: ${javaClass.simpleName}"
        }
        // Resolving the same name twice leaves it true and just re-evaluates.
        dependencyStates[serviceAgentName] = true
        return areAllDependenciesResolved()
    }

    @Synchronized private fun areAllDependenciesResolved(): Boolean {
        // An agent with no dependencies counts as resolved on any valid call, although require
        // already rejects every name in that case.
        if (dependencies.isEmpty()) {
            Log.NetworkError(
                "nf_agent",
                "areAllDependenciesResolved:: no dependencies"
            )
            return true
        }
        Log.NetworkError(
            "nf_agent",
            "areAllDependenciesResolved:: ${dependencies.size} dependencies exist ${dependencyStates.size} for ${agentName()}, hashcode ${hashCode()}"
        )
        dependencyStates.forEach { (key, value) ->
            Log.NetworkError(
                "nf_agent",
                "areAllDependenciesResolved::  Agent ${agentName()}: dependency: $key, initialized: $value"
            )
        }
        dependencyStates.values.forEach {
            // Returns at the first unresolved entry. With dependencies ["a", "b"], resolving "a"
            // gives false and then resolving "b" gives true.
            if (!it) return@areAllDependenciesResolved false.also {
                Log.NetworkError(
                    "nf_agent",
                    "areAllDependenciesResolved:: for ${agentName()} false"
                )
            }
        }
        Log.NetworkError(
            "nf_agent",
            "areAllDependenciesResolved:: for ${agentName()} true"
        )
        return true
    }

    @Synchronized
    final override fun addReadyListener(listener: AgentReadyListener<in Agent>) {
        // Once a status is stored, the listener is answered by a post and never queued. Otherwise
        // it waits for onInitComplete.
        if (isReady()) {
            handler.post { listener.onReady(this) }
        } else if (isFailed()) {
            handler.post { listener.onFailed() }
        } else {
            readyListeners.add(listener)
        }
    }

    override fun getGraphQlRepository(): com.netflix.nfgsdk.internal.graphql.c.GraphQlRepository {
        // Throws IllegalStateException when the registry holds no network agent or that agent's
        // repository is null.
        return agentRepository.requireAgent(com.netflix.mediaclient.service.d.NetworkAgent::class.java)?.getGraphQlRepository()
            ?: error("Network agent null - GraphQlRepository")
    }

    companion object {
    }
}
