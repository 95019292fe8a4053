/*
 * Function object that returns its Int argument unchanged.
 */
package com.valtara.appmercado.ui.screens

private object IntIdentity : (Int) -> Int {
    override fun invoke(value: Int): Int = value
}
