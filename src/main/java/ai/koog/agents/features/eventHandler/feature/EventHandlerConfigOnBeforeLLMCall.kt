/*
 * Implements the suspending function type over BeforeLLMCallContext, so an instance can be passed
 * directly as a handler.
 */
package ai.koog.agents.features.eventHandler.feature

import ai.koog.agents.core.feature.handler.BeforeLLMCallContext

/**
 * Default no-op handler for the event raised before an LLM call.
 */
internal class EventHandlerConfigOnBeforeLLMCall : suspend (BeforeLLMCallContext) -> Unit {
    /**
     * Ignores the context and returns at once.
     */
    override suspend fun invoke(context: BeforeLLMCallContext) {
        // No-op by default
    }
}
