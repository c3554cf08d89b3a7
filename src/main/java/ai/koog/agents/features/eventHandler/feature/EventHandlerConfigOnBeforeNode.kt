/*
 * Implements the suspending function type over NodeBeforeExecuteContext, so an instance can be
 * passed directly as a handler.
 */
package ai.koog.agents.features.eventHandler.feature

import ai.koog.agents.core.feature.handler.NodeBeforeExecuteContext

/**
 * Default no-op handler for the event raised before a node is executed.
 */
internal class EventHandlerConfigOnBeforeNode : suspend (NodeBeforeExecuteContext) -> Unit {
    /**
     * Reads nothing from the context and returns immediately.
     */
    override suspend fun invoke(context: NodeBeforeExecuteContext) {
        // No-op by default
    }
}
