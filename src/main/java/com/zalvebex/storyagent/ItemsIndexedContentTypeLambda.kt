/*
 * Reports a null content type for every valid index.
 */
package com.zalvebex.storyagent

class ItemsIndexedContentTypeLambda(
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = items[index].let { _ -> null }
}
