// Replacement for ML Kit's InputImage (its models don't load on this JVM; see README, Stand-ins):
// the picture as ARGB pixels, for the QR reader (zxing) and the text reader (Tesseract) in stubs/.
package com.google.mlkit.vision.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.Image
import android.net.Uri
import java.io.IOException

class InputImage private constructor(internal val width: Int, internal val height: Int, internal val pixels: IntArray) {
    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun fromFilePath(context: Context, uri: Uri): InputImage {
            val bitmap = context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream)
                ?: throw IOException("No picture at $uri")
            return fromBitmap(bitmap, 0)
        }

        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage {
            val upright = if (rotationDegrees == 0) bitmap else Bitmap.createBitmap(
                bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(rotationDegrees.toFloat()) }, true,
            )
            val pixels = IntArray(upright.width * upright.height)
            upright.getPixels(pixels, 0, upright.width, 0, 0, upright.width, upright.height)
            return InputImage(upright.width, upright.height, pixels)
        }

        /** A camera frame (YUV_420_888): its luma plane is the grey picture the readers take. */
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
            val luma = image.planes[0]
            val pixels = IntArray(image.width * image.height) { i ->
                val y = luma.buffer.get((i / image.width) * luma.rowStride + (i % image.width) * luma.pixelStride).toInt() and 0xFF
                (0xFF shl 24) or (y * 0x010101)
            }
            return fromBitmap(Bitmap.createBitmap(pixels, image.width, image.height, Bitmap.Config.ARGB_8888), rotationDegrees)
        }
    }
}
