package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableFloatState

/** Lê o valor atual de [progressFraction]. */
internal class ProgressFractionProvider(
    private val progressFraction: MutableFloatState,
) : Function0<Float> {
    /**
     * Reads floatValue on every call, so callers get the current value, never one captured
     * earlier.
     */
    override fun invoke(): Float = progressFraction.floatValue
}
