/*
 * Returns the key for a list position by applying key to the item at that index.
 */
package com.valtara.appmercado.ui.screens

internal class ItemKeyAdapter(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
