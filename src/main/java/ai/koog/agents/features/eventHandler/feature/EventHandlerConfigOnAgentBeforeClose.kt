/*
 * Implements the suspending function type over AgentBeforeCloseContext, so an instance can be
 * passed directly as a handler.
 */
package ai.koog.agents.features.eventHandler.feature

import ai.koog.agents.core.feature.handler.AgentBeforeCloseContext

/**
 * Default no-op handler for the event raised before an agent is closed.
 */
internal class EventHandlerConfigOnAgentBeforeClose : suspend (AgentBeforeCloseContext) -> Unit {
    /**
     * Leaves the context untouched and returns immediately.
     */
    override suspend fun invoke(context: AgentBeforeCloseContext) {
        // No-op by default
    }
}
