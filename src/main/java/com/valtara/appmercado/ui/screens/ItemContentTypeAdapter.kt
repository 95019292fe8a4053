/*
 * Returns the content type for a list position by applying contentType to the item at that index.
 */
package com.valtara.appmercado.ui.screens

internal class ItemContentTypeAdapter(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
