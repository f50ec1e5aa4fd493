/*
 * Finds agents in a fixed list by class or name and hands out shared services held by the
 * registry. Class lookup returns the first agent that is an instance of the class, so with two
 * matches the earlier one wins. Listener registration forwards to that agent's addReadyListener,
 * or reports failure when none matches.
 */
package com.netflix.mediaclient.service

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.netflix.mediaclient.Log
import com.netflix.nfgsdk.internal.PlatformClientContext
import com.netflix.nfgsdk.internal.storage.NgpStoreApi

class ServiceRegistryImpl(clientContext: PlatformClientContext, private val agents: List<Agent>) : ServiceRegistry {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The cast throws ClassCastException at construction if the application context is not an
     * Application.
     */
    private val appState = com.netflix.mediaclient.android.app.AppStateTracker(clientContext.applicationContext as Application)
    private val uiEvents = com.netflix.nfgsdk.b.SdkUiEventSource()
    /**
     * Created on the first getNgpStore call, not at construction.
     */
    private val storeApi by lazy { NgpStoreApi(clientContext.applicationContext) }

    override fun <T : Agent> getAgent(clazz: Class<T>): T? = agents.firstOrNull { clazz.isInstance(it) }?.let { clazz.cast(it) }

    override fun <T : Agent> requireAgent(clazz: Class<T>): T =
        getAgent(clazz) ?: throw IllegalStateException("No agent of ${clazz.name} registered")

    /**
     * Case-sensitive, unlike AgentInitializer's self-dependency check.
     */
    override fun getAgentByName(name: String): Agent? = agents.firstOrNull { it.agentName() == name }

    @Suppress("UNCHECKED_CAST")
    override fun <T : Agent> registerListener(clazz: Class<T>, listener: AgentReadyListener<in T>) {
        val agent = getAgent(clazz)
        if (agent == null) {
            Log.w(TAG, "registerListener: no agent of ${clazz.simpleName}")
            // Called directly on the caller's thread, not posted, unlike AgentImpl's
            // notifications.
            listener.onFailed()
        } else {
            agent.addReadyListener(listener as AgentReadyListener<in Agent>)
        }
    }

    override fun getNgpStore(): NgpStoreApi = storeApi

    override fun getMainHandler(): Handler = handler

    override fun getForegroundTracker(): com.netflix.mediaclient.android.app.AppStateTracker = appState

    override fun getUiVisibilityEvents(): com.netflix.nfgsdk.b.SdkUiEventSource = uiEvents

    companion object {
        private const val TAG = "nf_serviceRegistry"
    }
}
