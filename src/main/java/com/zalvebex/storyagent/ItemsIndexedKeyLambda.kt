/*
 * Each call looks up items[index] and then passes the index and the item to key.
 */
package com.zalvebex.storyagent

// itemsIndexed 的 key：按下标取出条目后交给 key 函数
class ItemsIndexedKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
