// Replacement for ML Kit's Barcode (its models don't load on this JVM; see README, Stand-ins):
// a code that zxing core found, with the members the app reads.
package com.google.mlkit.vision.barcode.common

import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.google.zxing.client.result.ResultParser
import com.google.zxing.client.result.URIParsedResult

class Barcode internal constructor(result: Result) {
    val format: Int = ZXING_FORMATS.entries.first { it.value == result.barcodeFormat }.key
    val rawValue: String? = result.text
    val url: UrlBookmark? = (ResultParser.parseResult(result) as? URIParsedResult)?.let { UrlBookmark(it.uri) }

    class UrlBookmark internal constructor(val url: String?)

    companion object {
        const val FORMAT_QR_CODE = 256

        internal val ZXING_FORMATS = mapOf(FORMAT_QR_CODE to BarcodeFormat.QR_CODE)
    }
}
