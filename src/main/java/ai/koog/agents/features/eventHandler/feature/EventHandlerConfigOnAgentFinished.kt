/*
 * Implements the suspending function type over AgentFinishedContext, so an instance can be passed
 * directly as a handler.
 */
package ai.koog.agents.features.eventHandler.feature

import ai.koog.agents.core.feature.handler.AgentFinishedContext

/**
 * Default no-op handler for the event raised when an agent finishes.
 */
internal class EventHandlerConfigOnAgentFinished : suspend (AgentFinishedContext) -> Unit {
    /**
     * Reads nothing from the context and returns immediately.
     */
    override suspend fun invoke(context: AgentFinishedContext) {
        // No-op by default
    }
}
