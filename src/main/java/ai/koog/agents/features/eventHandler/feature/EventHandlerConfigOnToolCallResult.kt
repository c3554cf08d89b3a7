/*
 * Implements the suspending function type over ToolCallResultContext, so an instance can be passed
 * directly as a handler.
 */
package ai.koog.agents.features.eventHandler.feature

import ai.koog.agents.core.feature.handler.ToolCallResultContext

/**
 * Default no-op handler for the tool call result event.
 */
internal class EventHandlerConfigOnToolCallResult : suspend (ToolCallResultContext) -> Unit {
    /**
     * Ignores the result context and returns at once.
     */
    override suspend fun invoke(context: ToolCallResultContext) {
        // No-op by default
    }
}
