// Replacement for ML Kit's Latin-script text recognizer options (its models don't load on this
// JVM; see README, Stand-ins): the Tesseract language that stubs/ reads Latin text with.
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor(internal val tesseractLanguage: String) {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions("por")
    }
}
