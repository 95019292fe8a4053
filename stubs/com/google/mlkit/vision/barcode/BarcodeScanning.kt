// Replacement for ML Kit's barcode scanning (its models don't load on this JVM; see README,
// Stand-ins): BarcodeScanning, BarcodeScanner and BarcodeScannerOptions, handing the decoding on
// to zxing core.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader

class BarcodeScannerOptions private constructor(internal val formats: List<Int>) {
    class Builder {
        private var formats = emptyList<Int>()

        fun setBarcodeFormats(vararg formats: Int): Builder = apply { this.formats = formats.toList() }

        fun build(): BarcodeScannerOptions = BarcodeScannerOptions(formats)
    }
}

interface BarcodeScanner {
    fun process(image: InputImage): Task<List<Barcode>>
}

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions): BarcodeScanner = object : BarcodeScanner {
        // In this stub, only QR code maps to a zxing format, so any other format asked for is
        // dropped from the hints. ML Kit itself also reads EAN, Code 128 and other formats.
        private val hints = mapOf(
            DecodeHintType.POSSIBLE_FORMATS to options.formats.mapNotNull(Barcode.ZXING_FORMATS::get),
            DecodeHintType.TRY_HARDER to true,
        )

        override fun process(image: InputImage): Task<List<Barcode>> = Task.run {
            val bitmap = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(image.width, image.height, image.pixels)))
            try {
                GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(bitmap, hints).map(::Barcode)
            } catch (e: NotFoundException) {
                emptyList()
            }
        }
    }
}
