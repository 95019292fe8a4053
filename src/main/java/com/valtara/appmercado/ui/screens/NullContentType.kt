package com.valtara.appmercado.ui.screens

// Default content type of a lazy item: none.
internal object NullContentType : (Any) -> Any? {
    /**
     * Every item returns null, so all items share one content type.
     */
    override fun invoke(item: Any): Any? = null
}
