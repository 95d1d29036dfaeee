/*
 * Supplies a null content type for every item, whatever its value.
 */
package com.example.ui

// Content type used when items() is called without one: always null.
private object DefaultItemContentType : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? = null
}
