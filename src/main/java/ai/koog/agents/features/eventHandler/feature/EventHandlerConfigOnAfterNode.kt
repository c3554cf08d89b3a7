/*
 * Implements the suspending function type over NodeAfterExecuteContext, so an instance can be
 * passed directly as a handler.
 */
package ai.koog.agents.features.eventHandler.feature

import ai.koog.agents.core.feature.handler.NodeAfterExecuteContext

/**
 * Default no-op handler for the event raised after a node is executed.
 */
internal class EventHandlerConfigOnAfterNode : suspend (NodeAfterExecuteContext) -> Unit {
    /**
     * Reads nothing from the context and returns immediately.
     */
    override suspend fun invoke(context: NodeAfterExecuteContext) {
        // No-op by default
    }
}
