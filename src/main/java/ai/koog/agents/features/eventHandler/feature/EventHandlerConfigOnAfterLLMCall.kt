/*
 * Implements the suspending function type over AfterLLMCallContext, so an instance can be passed
 * directly as a handler.
 */
package ai.koog.agents.features.eventHandler.feature

import ai.koog.agents.core.feature.handler.AfterLLMCallContext

/**
 * Default no-op handler for the event raised after an LLM call.
 */
internal class EventHandlerConfigOnAfterLLMCall : suspend (AfterLLMCallContext) -> Unit {
    /**
     * Ignores the context and returns at once.
     */
    override suspend fun invoke(context: AfterLLMCallContext) {
        // No-op by default
    }
}
