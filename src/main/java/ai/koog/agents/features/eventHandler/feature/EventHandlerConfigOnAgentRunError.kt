/*
 * Implements the suspending function type over AgentRunErrorContext, so an instance can be passed
 * directly as a handler.
 */
package ai.koog.agents.features.eventHandler.feature

import ai.koog.agents.core.feature.handler.AgentRunErrorContext

/**
 * Default no-op handler for the event raised when an agent run fails.
 */
internal class EventHandlerConfigOnAgentRunError : suspend (AgentRunErrorContext) -> Unit {
    /**
     * Ignores the error context and returns without suspending.
     */
    override suspend fun invoke(context: AgentRunErrorContext) {
        // No-op by default
    }
}
