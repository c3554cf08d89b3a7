/*
 * Implements the suspending function type over ToolValidationErrorContext, so an instance can be
 * passed directly as a handler.
 */
package ai.koog.agents.features.eventHandler.feature

import ai.koog.agents.core.feature.handler.ToolValidationErrorContext

/**
 * Default no-op handler for the tool validation error event.
 */
internal class EventHandlerConfigOnToolValidationError : suspend (ToolValidationErrorContext) -> Unit {
    /**
     * Ignores the validation error context and returns immediately.
     */
    override suspend fun invoke(context: ToolValidationErrorContext) {
        // No-op by default
    }
}
