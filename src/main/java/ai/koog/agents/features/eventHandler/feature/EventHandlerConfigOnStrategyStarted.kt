/*
 * Implements the suspending function type over StrategyStartContext typed to EventHandler, so an
 * instance can be passed directly as a handler.
 */
package ai.koog.agents.features.eventHandler.feature

import ai.koog.agents.core.feature.handler.StrategyStartContext

/**
 * Default no-op handler for the event raised when a strategy starts.
 */
internal class EventHandlerConfigOnStrategyStarted : suspend (StrategyStartContext<EventHandler>) -> Unit {
    /**
     * Ignores the start context and returns immediately.
     */
    override suspend fun invoke(context: StrategyStartContext<EventHandler>) {
        // No-op by default
    }
}
