/*
 * Turns a per-item content-type function into an index lookup over a fixed items list.
 */
package com.example.ui

// Maps an item index to the content type of the item at that index.
private class ItemContentTypeLambda(
    private val contentType: Function1<Any?, Any?>, private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * An index outside 0 until items.size throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
