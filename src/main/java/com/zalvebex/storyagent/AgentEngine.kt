/*
 * Holds the single shared AgentBackend, defaulting to HttpAgentBackend.
 */
package com.zalvebex.storyagent

object AgentEngine {
    // Swap this to change the transport.
    var backend: AgentBackend = HttpAgentBackend
}
