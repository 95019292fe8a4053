/*
 * Draws PNG pictures with java.awt, and QR codes from zxing's QRCodeWriter, into temp files. It
 * then checks that NfceOcrHelper returns the QR code's URL, the 44-digit key printed as text, or
 * null when it finds neither. The files are read back both through a file Uri and through a
 * Bitmap.
 */
package com.valtara.appmercado.utils

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

/** Pictures made here (PNG) read through NfceOcrHelper, with zxing and Tesseract behind the ML Kit replacement. */
@RunWith(AndroidJUnit4::class)
class NfceOcrHelperTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A 44-digit key, used both inside the QR URL and as printed text.
     */
    private val key = "52240812345678000190650010000123451000123456"

    @Test
    fun receiptQrCodeGivesItsUrl() = runBlocking {
        val url = "http://127.0.0.1:8080/nfeweb/sites/nfce/danfeNFCe?p=$key|2|1|1|0A1B2C3D"
        // The URL is expected back exactly as encoded, including its "|"-separated parameters.
        assertEquals(url, NfceOcrHelper.recognizeKeyOrUrlFromUri(context, Uri.fromFile(qrCode(url))))
    }

    @Test
    fun accessKeyPrintedAsTextIsRead() = runBlocking {
        // The key is 54 characters wide once grouped (44 digits and 10 spaces) and starts at x=30,
        // so the picture is made wide.
        val picture = png(1100, 200) { graphics ->
            graphics.font = Font(Font.MONOSPACED, Font.PLAIN, 30)
            graphics.drawString("Chave de acesso", 30, 60)
            // chunked(4) gives 11 groups of four digits. The expected result has no spaces, so the
            // reader has to join the groups.
            graphics.drawString(key.chunked(4).joinToString(" "), 30, 130)
        }
        assertEquals(key, NfceOcrHelper.recognizeKeyOrUrlFromBitmap(BitmapFactory.decodeFile(picture.path)))
    }

    @Test
    fun pictureWithNeitherOrNoPictureGivesNull() = runBlocking {
        // A QR code that is no receipt link falls through to the text reader, which finds no key.
        assertNull(NfceOcrHelper.recognizeKeyOrUrlFromUri(context, Uri.fromFile(qrCode("CUPOM DESCONTO 10"))))
        // A file that does not exist must give null rather than an exception.
        assertNull(NfceOcrHelper.recognizeKeyOrUrlFromUri(context, Uri.fromFile(File("missing.png"))))
    }

    companion object {
        /**
         * Paints a white background, then hands a black pen to draw. The file is deleted when the
         * JVM exits.
         */
        internal fun png(width: Int, height: Int, draw: (Graphics2D) -> Unit): File {
            val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
            val graphics = image.createGraphics()
            graphics.color = Color.WHITE
            graphics.fillRect(0, 0, width, height)
            graphics.color = Color.BLACK
            draw(graphics)
            graphics.dispose()
            return File.createTempFile("nfce", ".png").also { it.deleteOnExit(); ImageIO.write(image, "png", it) }
        }

        internal fun qrCode(text: String) = png(300, 300) { graphics ->
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
            // Each dark module of the 300×300 matrix becomes one black pixel. The white background
            // supplies the light modules.
            for (x in 0 until 300) for (y in 0 until 300) if (matrix[x, y]) graphics.fillRect(x, y, 1, 1)
        }
    }
}
