/*
 * Jobs from every instance run on one cached thread pool held in the companion.
 */
package com.netflix.mediaclient.android.app

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Runs agent initialization off the calling thread.
 */
class AgentInitExecutor {

    fun execute(block: () -> Unit) {
        executor.execute(block)
    }

    companion object {
        private val count = AtomicInteger()
        /**
         * Threads are daemon and are numbered from 1 in creation order, for example
         * nf_agent_init-1.
         */
        private val executor: ExecutorService = Executors.newCachedThreadPool { r ->
            Thread(r, "nf_agent_init-${count.incrementAndGet()}").apply { isDaemon = true }
        }
    }
}
