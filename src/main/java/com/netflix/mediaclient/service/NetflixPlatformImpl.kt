/*
 * Starts a set of service agents on the main thread and reports one overall result to registered
 * callbacks. The constructor attaches every agent, including the error batch, to a shared
 * ServiceRegistry and gives both lists to an AgentInitializer. initialize() resolves dependencies,
 * arms a timeout and starts the agents. Each completion goes through agentListener, which either
 * finishes on a failure, starts dependents whose dependency was met, or finishes with OK once all
 * agents are initialized. Only the first finishInit records a result, and after a successful one a
 * connectivity receiver triggers a debounced send of pending logging events.
 */
package com.netflix.mediaclient.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper

import com.netflix.cl.Logger
import com.netflix.cl.model.ErrorDetails
import com.netflix.cl.model.event.discrete.game.ErrorOccurred
import com.netflix.cl.model.game.ErrorType
import com.netflix.mediaclient.Log
import com.netflix.mediaclient.android.app.CommonStatus
import com.netflix.mediaclient.android.app.Status
import com.netflix.mediaclient.service.logging.NgpLogging
import com.netflix.mediaclient.service.user.UserAgent
import com.netflix.mediaclient.util.ConnectivityUtils
import com.netflix.mediaclient.util.DeviceUtils
import com.netflix.mediaclient.util.ThreadUtils
import com.netflix.nfgsdk.internal.PlatformClientContext

import java.util.HashSet
import java.util.concurrent.atomic.AtomicBoolean

/**
 * This is actual implementation of NetflixPlatform
 *
 * @param clientContext platform context from the client
 * @param agents list of service agents
 * @param agentToInitializeOnError list of service agents which are initialized if any of agents above fails
 */
class NetflixPlatformImpl(private val clientContext: PlatformClientContext,
                          agents: List<Agent>,
                          agentToInitializeOnError: List<Agent>): NetflixPlatform {

    override fun getServiceRegistry(): ServiceRegistry {
        return serviceRegistry
    }

    private val serviceRegistry: ServiceRegistry
    /**
     * Becomes true in the first finishInit. After that, later finishInit calls only log a warning
     * and registerCallback answers from initState.
     */
    private val initialized = AtomicBoolean(false)
    /**
     * Final status and failed agent; registerCallback reads it only once initialized is true.
     */
    private var initState: InitState = InitState(CommonStatus.UNKNOWN, null)
    /**
     * Keeps initialize from running twice while agents are still starting; finishInit clears it.
     */
    private val initStarted = AtomicBoolean(false)
    /**
     * Callbacks waiting for a result; as a set, registering the same client twice still yields one
     * call.
     */
    private val callbacks: MutableSet<InitCallback> = HashSet()
    private val mainHandler: Handler
    private val agentInitializer: AgentInitializer
    /**
     * A single instance so that finishInit can cancel exactly the posted timeout with
     * removeCallbacks.
     */
    private val timeoutRunnable = Runnable { onInitTimeout() }

    init {
        // Construction must run on the main thread, and the handler posts onto the main looper as
        // well.
        ThreadUtils.assertOnMain()
        mainHandler = Handler(Looper.getMainLooper())

        serviceRegistry = ServiceRegistryImpl(clientContext, agents)
        attachAgents(agents)
        // Error-batch agents are attached now, so they already share the registry if
        // handleFailedAgent starts them later.
        attachAgents(agentToInitializeOnError)

        agentInitializer = AgentInitializer(agents, agentToInitializeOnError)

        // Stores the client context statically; finishInit and onNetworkChange read
        // InitState.clientContext with !!, so this must run first.
        InitState.initialize(clientContext)

        DeviceUtils.init(clientContext.applicationContext)
    }

    private fun attachAgents(agents: List<Agent>) {
        // Every agent must be an AgentImpl; any other type makes the cast throw
        // ClassCastException.
        agents.forEach { (it as AgentImpl).attach(serviceRegistry) }
    }

    /**
     * Reports the outcome, reached from the timeout, from a failing agent or from
     * checkAllInitialized. In order, it registers the network receiver on a first success, records
     * the state, cancels the timeout, notifies callbacks, logs an error event on failure and sends
     * the init debug event.
     */
    @Synchronized
    private fun finishInit(status: Status, errorMessage: String, failedAgent: Agent?) {
        ThreadUtils.assertOnMain()
        initStarted.set(false)
        if(status.isSuccess && !initialized.get()) {
            // Network changes are only listened for after a successful init, once.
            InitState.clientContext!!.applicationContext.registerReceiver(networkChangeReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        }
        // The first caller wins. For example, if the timeout fires at 90 s and an agent fails
        // afterwards, that failure only logs this warning and initState keeps the timeout status.
        if (initialized.getAndSet(true)) {
            Log.w(TAG, "We already reported initialization status for service provider!")
            return
        }

        initState = InitState(status, failedAgent)

        // Has no effect when the timeout itself called finishInit; otherwise it keeps the timeout
        // from firing later.
        mainHandler.removeCallbacks(timeoutRunnable)

        notifyCallbacks(status)

        if (status.isError) {
            Logger.logEvent(ErrorOccurred(ErrorType.drm, ErrorDetails(status.statusCode.value.toString(), status.statusCode.name, null, Log.getStackTraceString(null), null)))
        }
        DebugEventReporter.reportInitStatus(clientContext.applicationContext, status)
    }

    /**
     * On success each callback gets the registry's UserAgent, and on failure it gets the status.
     * Clearing the set means each queued callback is invoked only once.
     */
    private fun notifyCallbacks(status: Status) {
        Log.i(TAG, "Invoking InitCallbacks...")
        for (client in callbacks) {
            if (status.isSuccess) {
                client.onInitSuccess(serviceRegistry.getAgent(UserAgent::class.java))
            } else {
                client.onInitFailure(status)
            }
        }
        callbacks.clear()
    }

    /**
     * A client that registers after a result exists is answered at once from initState; an earlier
     * one is queued for notifyCallbacks.
     */
    override fun registerCallback(client: InitCallback) {
        Log.d(TAG, "registerCallback, client: ${client.hashCode()}")
        if (initialized.get()) {
            if (initState.status.isSuccess) {
                client.onInitSuccess(serviceRegistry.getAgent(UserAgent::class.java))
            } else {
                client.onInitFailure(initState.status)
            }
        } else {
            callbacks.add(client)
        }
    }

    /**
     * Delegates to the registry and must be called on the main thread.
     */
    fun <T : Agent> registerAgentReadyListener(clazz: Class<T>, listener: AgentReadyListener<in T>) {
        ThreadUtils.assertOnMain()
        serviceRegistry.registerListener(clazz, listener)
    }

    @Synchronized
    override fun initialize() {
        // getAndSet makes a second call return here while agents are still starting; only
        // finishInit resets the flag.
        if (initStarted.getAndSet(true)) {
            Log.d(TAG, "init already in progress")
            return
        }

        // Once any result has been reported, init does not run again, even after a failure or a
        // timeout.
        if (initialized.get()) {
            Log.w(TAG, "init already done.")
            return
        }

        // prepare agent dependencies from onSuccess map, and resolve those
        // for which we have agents
        agentInitializer.prepare()
        // Dependencies are prepared before any agent starts, because agentListener asks
        // getServicesDependingOnSuccess as soon as the first agent completes.
        agentInitializer.resolveDependencies()

        // start completion timeout before firing of initializing of ServiceAgents
        mainHandler.postDelayed(timeoutRunnable, INIT_TIMEOUT)

        // start each ServiceAgent
        for (agent in agentInitializer.agents) {
            (agent as AgentImpl).start(agentListener)
        }

        Log.d(TAG, "Service has 90 seconds to init or else we fail...")
    }

    /**
     * Runs on the main looper INIT_TIMEOUT after initialize unless finishInit removed it first,
     * and reports INIT_SERVICE_TIMEOUT with no failed agent.
     */
    private fun onInitTimeout() {
        Log.i(TAG, "Service init has timed out")
        finishInit(CommonStatus.INIT_SERVICE_TIMEOUT, "timeout", null)
    }

    /**
     * React on network change
     */
    private fun onNetworkChange() {
        Log.d(TAG, "onNetworkChange")

        val context = InitState.clientContext!!
        val info = ConnectivityUtils.getActiveNetworkInfo(context.applicationContext)
        if (info != null) {
            when (info.type) {
                ConnectivityManager.TYPE_ETHERNET -> {
                    ConnectivityUtils.NetworkType.wired
                }
                ConnectivityManager.TYPE_WIFI -> {
                    ConnectivityUtils.NetworkType.wifi
                }
                else -> {
                    ConnectivityUtils.NetworkType.mobile
                }
            }
        }
        // Requires the registry to hold an NgpLogging agent, otherwise the !! throws; pending
        // events are sent on each debounced change.
        val logging = serviceRegistry.getAgent(NgpLogging::class.java)!!
        if (logging.hasPendingEvents()) {
            logging.sendPendingEvents()
        }
    }

    /**
     * Broadcast receiver to detect network change
     */
    private val networkChangeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(TAG, "mNetworkChangeReceiver onReceive")
            // Each broadcast cancels and reposts the runnable. A burst of changes less than 1000
            // ms apart therefore leads to a single onNetworkChange, 1 s after the last broadcast.
            mainHandler.removeCallbacks(networkChangeRunnable)
            mainHandler.postDelayed(networkChangeRunnable, NETWORK_CHANGE_TIMEOUT)
        }
    }

    /**
     * Runnable to hadle network change, it is executed with delay to perform debouncing
     */
    private val networkChangeRunnable = Runnable { onNetworkChange() }

    /**
     * Returns true when the agent failed. In that case it first starts each agent of the error
     * batch that is not yet initialized, using the same listener, then finishes init with the
     * failing status. Returns false on success, so the caller goes on with dependents.
     */
    private fun handleFailedAgent(agent: Agent, status: Status, agentInitListener: AgentInitListener): Boolean {
        if (status.isError) {
            Log.e(TAG, "Service provider init failed with ServiceAgent ${agent.agentName()}, statusCode= ${status.statusCode}")
            for (agentToInitOnError in agentInitializer.agentsToInitOnError) {
                if (!agentToInitOnError.isInitialized) {
                    (agentToInitOnError as AgentImpl).start(agentInitListener)
                } else {
                    Log.w(TAG, "Agent ${agentToInitOnError.agentName()} from error batch already initialized!")
                }
            }
            finishInit(status, "failedAgent=${agent.agentName()}", agent)
            return true
        }
        return false
    }

    /**
     * Finish init if all agents are initialized
     */
    private fun checkAllInitialized() {
        // Finishes with OK only when the initializer reports every agent done; a single completion
        // that leaves others pending does nothing here.
        if (agentInitializer.isAllInitialized) {
            Log.i(TAG, "All service agents are initialized, report")

            // all agents initialized, call back to the caller
            finishInit(CommonStatus.OK, "", null)
        }
    }

    /**
     * Listener for Agents initialization
     */
    private val agentListener: AgentInitListener = object : AgentInitListener {
        // Handles completions on the main thread for initial agents, started dependents and
        // error-batch agents alike.
        override fun onInitComplete(agent: Agent, res: Status) {
            ThreadUtils.assertOnMain()
            if (handleFailedAgent(agent, res, this)) {
                return
            }
            Log.i(TAG, "Service agent successfully initiated: ${agent.agentName()}")
            val dependents = agentInitializer.getServicesDependingOnSuccess(agent.agentName())
            // An agent that has dependents leaves the final all-done check to those dependents,
            // which complete after it.
            if (dependents.isEmpty()) {
                Log.i(TAG, "No dependencies on service ${agent.agentName()}, check if we are done.")
                checkAllInitialized()
                return
            }
            Log.i(TAG, "Service ${agent.agentName()} has ${dependents.size} services that depended on it.")
            // A dependent is started only when resolveDependency returns true for this agent's
            // name; otherwise it keeps waiting.
            for (dependent in dependents) {
                // start the dependent agent once this agent resolves its dependency
                if (dependent.resolveDependency(agent.agentName())) {
                    Log.i(TAG, "Service agent initialization started: ${dependent.agentName()}")
                    (dependent as AgentImpl).start(this)
                }
            }
        }
    }

    companion object {
        private const val TAG = "nf_NetflixPlatformImpl"
        /**
         * Both values are in milliseconds: 90000 is the 90 s init timeout and 1000 is the 1 s
         * network-change debounce.
         */
        private const val INIT_TIMEOUT = 90000L
        private const val NETWORK_CHANGE_TIMEOUT = 1000L
    }
}
