/*
 * Turns a per-item key function into an index lookup over a fixed list.
 */
package com.example.ui

// Maps an item index to the key of the item at that index.
private class ItemKeyLambda(
    private val key: Function1<Any?, Any?>, private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * An index outside the list throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
