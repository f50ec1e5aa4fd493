package com.netflix.mediaclient.service

import com.netflix.mediaclient.Log

/**
 * Start order of the agents: an agent starts once every agent it names in its dependencies has
 * started successfully. [agentsToInitOnError] start only when an agent fails.
 */
class AgentInitializer(private val allAgents: List<Agent>, val agentsToInitOnError: List<Agent>) {
    private val dependents = LinkedHashMap<String, MutableList<Agent>>()
    private var roots: List<Agent> = emptyList()

    /** The agents that wait on no dependency: these are started first. */
    val agents: Iterable<Agent> get() = roots

    /** True when every agent has started successfully. */
    val isAllInitialized: Boolean get() = allAgents.all { it.isReady() }

    /**
     * Builds the map from each agent name to the agents depending on it. Throws
     * IllegalArgumentException when an agent depends on itself or two agents share a name.
     */
    fun prepare() {
        dependents.clear()
        val names = HashSet<String>()
        for (agent in allAgents) {
            require(names.add(agent.agentName())) { "Two agents are named ${agent.agentName()}" }
            for (dependency in agent.getDependencies()) {
                require(!dependency.equals(agent.agentName(), true)) { "${agent.agentName()} depends on itself" }
                dependents.getOrPut(dependency) { ArrayList() }.add(agent)
            }
        }
    }

    /**
     * Checks that every dependency names an agent of this platform and that every agent can be
     * reached from the agents without dependencies; throws IllegalStateException otherwise.
     */
    fun resolveDependencies() {
        val byName = allAgents.associateBy { it.agentName() }
        dependents.forEach { (name, waiting) ->
            check(byName.containsKey(name)) { "${waiting.joinToString { it.agentName() }} depend(s) on unknown agent $name" }
        }
        roots = allAgents.filter { it.getDependencies().isEmpty() }
        val started = roots.mapTo(HashSet()) { it.agentName() }
        var progress = true
        while (progress) {
            progress = false
            for (agent in allAgents) {
                if (agent.agentName() !in started && started.containsAll(agent.getDependencies())) {
                    started.add(agent.agentName())
                    progress = true
                }
            }
        }
        val stuck = allAgents.filter { it.agentName() !in started }
        check(stuck.isEmpty()) { "Circular dependencies: ${stuck.joinToString { it.agentName() }}" }
        Log.d(TAG, "start order resolved, first: ${roots.joinToString { it.agentName() }}")
    }

    /** The agents that depend on [agentName] and have not been started yet. */
    fun getServicesDependingOnSuccess(agentName: String): Collection<Agent> =
        dependents[agentName].orEmpty().filter { !it.isInitialized }

    companion object {
        private const val TAG = "nf_agentInitializer"
    }
}
