package com.valtara.appmercado.ui.screens

/** Callback padrão que não faz nada. */
internal object NoOpLongCallback : (Long) -> Unit {
    /**
     * Discards the value; as an object, one shared instance serves every caller.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") value: Long) = Unit
}
