/*
 * Implements the suspending function type over StrategyFinishContext typed to EventHandler, so an
 * instance can be passed directly as a handler.
 */
package ai.koog.agents.features.eventHandler.feature

import ai.koog.agents.core.feature.handler.StrategyFinishContext

/**
 * Default no-op handler for the event raised when a strategy finishes.
 */
internal class EventHandlerConfigOnStrategyFinished : suspend (StrategyFinishContext<EventHandler>) -> Unit {
    /**
     * Ignores the finish context and returns immediately.
     */
    override suspend fun invoke(context: StrategyFinishContext<EventHandler>) {
        // No-op by default
    }
}
