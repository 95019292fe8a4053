/*
 * Effect cleanup for the scanner that shuts down the camera executor and then closes the ML Kit
 * text recognizer when the effect leaves composition.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.google.mlkit.vision.text.TextRecognizer
import java.util.concurrent.ExecutorService

internal class PriceTagScannerCleanup(
    private val cameraExecutor: ExecutorService,
    private val textRecognizer: TextRecognizer,
) : DisposableEffectResult {
    override fun dispose() {
        cameraExecutor.shutdown()
        textRecognizer.close()
    }
}
