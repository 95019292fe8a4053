package com.valtara.appmercado.ui.screens

// Devuelve el contentType del item en la posicion indicada.
internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * index must be within items, otherwise List access throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
