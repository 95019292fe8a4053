/*
 * Wraps a detection callback as a callable object that forwards each invocation.
 */
package com.valtara.appmercado.ui.screens

internal class RunDetectionAction(
    private val runDetection: () -> Unit
) : () -> Unit {

    override fun invoke() {
        runDetection()
    }
}
