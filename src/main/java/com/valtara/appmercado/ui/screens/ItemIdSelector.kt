package com.valtara.appmercado.ui.screens

import com.valtara.appmercado.data.local.entity.ShoppingItem

/**
 * Chave estável de cada item da lista: o id do item.
 */
object ItemIdSelector : (ShoppingItem) -> Any? {
    /**
     * Items that share an id also share one key.
     */
    override fun invoke(item: ShoppingItem): Any? = item.id
}
