/*
 * Turns a photo of a receipt into either the link stored in its QR code or the access key printed
 * on it. Both public entry points build an ML Kit InputImage and try the QR scanner first. They
 * fall back to text recognition only when the QR result is missing or doesn't look like a link.
 * Each scanner call wraps ML Kit's callback-based task in a cancellable coroutine, so callers just
 * suspend and get a String or null. The recognizer and scanner are each created lazily on first
 * use and then shared by every later call.
 */
package com.valtara.appmercado.utils

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.valtara.appmercado.data.remote.NfceGoParser
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

object NfceOcrHelper {

    // Reconhecedor de texto
    private val textRecognizer: TextRecognizer by lazy {
        TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    }

    // Leitor de QR Code
    private val barcodeScanner: BarcodeScanner by lazy {
        val options = BarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .build()
        BarcodeScanning.getClient(options)
    }

    /**
     * Lê QR Code OU a Chave de Acesso escrita a partir da URI.
     */
    suspend fun recognizeKeyOrUrlFromUri(context: Context, uri: Uri): String? {
        // If the URI can't be decoded into an image, the method returns null without trying either
        // scanner.
        val image = try {
            InputImage.fromFilePath(context, uri)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
        
        val qrCode = scanQrCodeFromImage(image)
        // A QR value is kept only if it contains "p=" or starts with "http". A QR code holding
        // just digits is dropped here, and text recognition runs instead.
        if (qrCode != null && (qrCode.contains("p=") || qrCode.startsWith("http"))) {
            return qrCode
        }
        return scanTextFromImage(image)
    }

    /**
     * Lê QR Code OU a Chave de Acesso escrita a partir de um Bitmap.
     */
    suspend fun recognizeKeyOrUrlFromBitmap(bitmap: Bitmap): String? {
        // Rotation 0 means the bitmap must already be upright for both scanners to read it well.
        val image = InputImage.fromBitmap(bitmap, 0)
        
        val qrCode = scanQrCodeFromImage(image)
        if (qrCode != null && (qrCode.contains("p=") || qrCode.startsWith("http"))) {
            return qrCode
        }
        return scanTextFromImage(image)
    }

    // Função auxiliar para rodar o scanner de QR Code a partir de um InputImage
    private suspend fun scanQrCodeFromImage(image: InputImage): String? = suspendCancellableCoroutine { continuation ->
        try {
            barcodeScanner.process(image)
                .addOnSuccessListener { barcodes ->
                    val qrCode = barcodes.firstOrNull { it.format == Barcode.FORMAT_QR_CODE }
                    // The raw value is preferred. The parsed URL is used only when the raw value
                    // is null.
                    val fullUrl = qrCode?.rawValue ?: qrCode?.url?.url
                    // The isActive check stops a late callback from resuming a coroutine that was
                    // already cancelled.
                    if (continuation.isActive) continuation.resume(fullUrl)
                }
                .addOnFailureListener {
                    // A scan failure becomes null, which sends the public methods on to text
                    // recognition.
                    if (continuation.isActive) continuation.resume(null)
                }
        } catch (e: Exception) {
            e.printStackTrace()
            // A synchronous exception from process is also turned into null rather than thrown to
            // the caller.
            if (continuation.isActive) continuation.resume(null)
        }
    }

    // Função encapsuladora do ML Kit Text Recognition (OCR) para InputImage
    private suspend fun scanTextFromImage(image: InputImage): String? = suspendCancellableCoroutine { continuation ->
        try {
            textRecognizer.process(image)
                .addOnSuccessListener { visionText ->
                    val rawText = visionText.text
                    // NfceGoParser pulls the key out of the recognized text, and its result, null
                    // included, is returned unchanged.
                    val keyAcesso = NfceGoParser.extractAccessKey(rawText)
                    if (continuation.isActive) continuation.resume(keyAcesso)
                }
                .addOnFailureListener {
                    if (continuation.isActive) continuation.resume(null)
                }
        } catch (e: Exception) {
            e.printStackTrace()
            if (continuation.isActive) continuation.resume(null)
        }
    }
}
