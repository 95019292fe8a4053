// Replacement for ML Kit's text recognition (its models don't load on this JVM; see README,
// Stand-ins): TextRecognition, TextRecognizer and Text, handing the reading on to Tesseract
// (Debian's libtesseract and tessdata) through tess4j.
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.nio.ByteBuffer
import net.sourceforge.tess4j.Tesseract

class Text internal constructor(val text: String)

interface TextRecognizer {
    fun process(image: InputImage): Task<Text>

    fun close()
}

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = object : TextRecognizer {
        // Used on the tasks' one thread only. A null data path lets libtesseract use its own tessdata.
        private val tesseract = Tesseract().apply {
            setDatapath(null)
            setLanguage(options.tesseractLanguage)
        }

        override fun process(image: InputImage): Task<Text> = Task.run {
            val rgb = ByteBuffer.allocateDirect(image.pixels.size * 3)
            image.pixels.forEach { rgb.put((it shr 16).toByte()).put((it shr 8).toByte()).put(it.toByte()) }
            Text(tesseract.doOCR(image.width, image.height, rgb.flip(), null, 24).trim())
        }

        override fun close() {}
    }
}
