/*
 * Turns a per-session content-type function into an index-based one by looking up the session at
 * that position in items.
 */
package com.valtara.appmercado.ui.screens

import com.valtara.appmercado.data.local.entity.ShoppingSession

internal class ItemContentType(
    private val contentType: (ShoppingSession) -> Any?,
    private val items: List<ShoppingSession>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
