/*
 * Implements the suspending function type over AgentStartContext typed to EventHandler, so an
 * instance can be passed directly as a handler.
 */
package ai.koog.agents.features.eventHandler.feature

import ai.koog.agents.core.feature.handler.AgentStartContext

/**
 * Default no-op handler for the event raised before an agent starts.
 */
internal class EventHandlerConfigOnBeforeAgentStarted : suspend (AgentStartContext<EventHandler>) -> Unit {
    /**
     * Ignores the start context and returns immediately.
     */
    override suspend fun invoke(context: AgentStartContext<EventHandler>) {
        // No-op by default
    }
}
