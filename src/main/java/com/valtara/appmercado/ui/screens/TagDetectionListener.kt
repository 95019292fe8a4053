/*
 * Handles ML Kit text results. Only while no tag is held, it parses each result with parsePriceTag
 * and stores the name and price it finds.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableState
import com.google.mlkit.vision.text.Text

internal class TagDetectionListener(
    private val hasDetectedTag: MutableState<Boolean>,
    private val detectedName: MutableState<String>,
    private val detectedPrice: MutableState<Double>,
) : (Text) -> Unit {
    override fun invoke(text: Text) {
        // While a tag is held, later frames are ignored, so the held result is not overwritten
        // until the flag is cleared.
        if (!hasDetectedTag.value) {
            val detection = parsePriceTag(text)
            // A null result means no tag was found, and the state is left as it was.
            if (detection != null) {
                detectedName.value = detection.first
                detectedPrice.value = detection.second
                hasDetectedTag.value = true
            }
        }
    }
}
