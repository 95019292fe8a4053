/*
 * Turns a per-session key function into an index-based one by reading the session at that index of
 * items.
 */
package com.valtara.appmercado.ui.screens

import com.valtara.appmercado.data.local.entity.ShoppingSession

internal class ItemKey(
    private val key: (ShoppingSession) -> Any,
    private val items: List<ShoppingSession>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
