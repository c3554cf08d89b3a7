/*
 * Implements the suspending function type over ToolCallContext, so an instance can be passed
 * directly as a handler.
 */
package ai.koog.agents.features.eventHandler.feature

import ai.koog.agents.core.feature.handler.ToolCallContext

/**
 * Default no-op handler for the tool call event.
 */
internal class EventHandlerConfigOnToolCall : suspend (ToolCallContext) -> Unit {
    /**
     * Ignores the context and returns at once.
     */
    override suspend fun invoke(context: ToolCallContext) {
        // No-op by default
    }
}
