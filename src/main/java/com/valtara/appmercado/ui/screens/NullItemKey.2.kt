package com.valtara.appmercado.ui.screens

/**
 * Maps every item to null, whatever the item is.
 */
private object NullItemKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
