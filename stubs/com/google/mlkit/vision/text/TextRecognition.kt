// Replacement for ML Kit's text recognition (its models don't load on this JVM; see README,
// Stand-ins): TextRecognition, TextRecognizer and Text, handing the reading on to Tesseract
// (Debian's libtesseract and tessdata) through tess4j, with Tesseract's blocks and text lines.
package com.google.mlkit.vision.text

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.nio.ByteBuffer
import net.sourceforge.tess4j.Tesseract
import org.jsoup.Jsoup

class Text internal constructor(val textBlocks: List<TextBlock>) {
    val text: String = textBlocks.joinToString("\n") { block -> block.lines.joinToString("\n") { it.text } }

    class TextBlock internal constructor(val lines: List<Line>)

    class Line internal constructor(val text: String, val boundingBox: Rect?)
}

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
            // The reading comes back as hOCR: its text blocks and lines, each with its box.
            setVariable("tessedit_create_hocr", "1")
        }
        private val bbox = Regex("""bbox (\d+) (\d+) (\d+) (\d+)""")

        override fun process(image: InputImage): Task<Text> = Task.run {
            val rgb = ByteBuffer.allocateDirect(image.pixels.size * 3)
            image.pixels.forEach { rgb.put((it shr 16).toByte()).put((it shr 8).toByte()).put(it.toByte()) }
            val page = Jsoup.parse(tesseract.doOCR(image.width, image.height, rgb.flip(), null, 24))
            Text(page.select(".ocr_carea").map { block ->
                Text.TextBlock(block.select("[id^=line_]").filter { it.text().isNotBlank() }.map { line ->
                    val (left, top, right, bottom) = bbox.find(line.attr("title"))!!.destructured
                    Text.Line(line.text(), Rect(left.toInt(), top.toInt(), right.toInt(), bottom.toInt()))
                })
            })
        }

        override fun close() {}
    }
}
