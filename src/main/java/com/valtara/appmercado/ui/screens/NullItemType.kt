package com.valtara.appmercado.ui.screens

// contentType por defecto: null para todos los items.
internal object NullItemType : (Any?) -> Nothing? {
    /**
     * One shared contentType makes every item interchangeable for composition reuse.
     */
    override fun invoke(item: Any?): Nothing? = null
}
