package com.valtara.appmercado.ui.screens

private object IntIdentity4 : (Int) -> Int {
    /**
     * Returns its argument unchanged, so 3 maps to 3.
     */
    override fun invoke(value: Int): Int = value
}
