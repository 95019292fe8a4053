package com.valtara.appmercado.ui.screens

// Default content type for list items: every item maps to null.
class NullItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null

    companion object {
        @JvmField
        val INSTANCE = NullItemContentType()
    }
}
