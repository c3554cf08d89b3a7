/*
 * Implements the suspending function type over ToolCallFailureContext, so an instance can be
 * passed directly as a handler.
 */
package ai.koog.agents.features.eventHandler.feature

import ai.koog.agents.core.feature.handler.ToolCallFailureContext

/**
 * Default no-op handler for the tool call failure event.
 */
internal class EventHandlerConfigOnToolCallFailure : suspend (ToolCallFailureContext) -> Unit {
    /**
     * Ignores the failure context and returns at once.
     */
    override suspend fun invoke(context: ToolCallFailureContext) {
        // No-op by default
    }
}
