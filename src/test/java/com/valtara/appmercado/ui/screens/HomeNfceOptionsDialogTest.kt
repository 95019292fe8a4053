/*
 * Tests the home screen's NFC-e options dialog under Robolectric by providing an
 * ActivityResultRegistry that answers every launch itself, with no real gallery or camera. A
 * launch whose input is not a Uri is treated as the gallery pick and gets `picture` back as its
 * result. A Uri input is treated as the TakePicture launch: the picture's bytes are copied into
 * that URI and the launch reports success. Each test sets `picture` before `openDialog`, clicks
 * one option, and then checks what reached the `HomeScreen` callbacks or the latest toast.
 */
package com.valtara.appmercado.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.valtara.appmercado.utils.NfceOcrHelperTest.Companion.png
import com.valtara.appmercado.utils.NfceOcrHelperTest.Companion.qrCode
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

/** The home screen's NFC-e options dialog; the picker hands back the picture this test sets. */
@RunWith(AndroidJUnit4::class)
class HomeNfceOptionsDialogTest {
    @get:Rule val compose = createComposeRule()
    /**
     * Must be set before any launch; the camera branch dereferences it and its path with `!!`.
     */
    private var picture: Uri? = null
    /**
     * Records the input of the latest launch: the MIME type string for the gallery, or the content
     * Uri the camera is to write into.
     */
    private var launched: Any? = null
    /**
     * Flipped only by the `onScanBarcode` callback.
     */
    private var scanned = false
    /**
     * Last URL handed to `onImportFromNfceUrl`; null means nothing has been imported.
     */
    private var imported: String? = null

    /**
     * Provided through `LocalActivityResultRegistryOwner`, so the launchers that `HomeScreen`
     * registers land in this registry instead of an activity's.
     */
    private val registryOwner = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            // Runs synchronously inside `launch`, so `dispatchResult` delivers the result to the
            // screen's callback before the click returns.
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                launched = input
                // Only TakePicture takes a Uri as input, so the input type alone tells the two
                // launchers apart.
                if (input !is Uri) dispatchResult(requestCode, picture) else {
                    // TakePicture hands the camera a content URI to write the picture into.
                    ApplicationProvider.getApplicationContext<Context>().contentResolver.openOutputStream(input)!!
                        .use { File(picture!!.path!!).inputStream().copyTo(it) }
                    // A true result tells the TakePicture contract that the picture was saved at
                    // the given Uri.
                    dispatchResult(requestCode, true)
                }
            }
        }
    }

    /**
     * Composes `HomeScreen` with no-op callbacks except the scan and import ones, then opens the
     * options dialog.
     */
    private fun openDialog() {
        compose.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides registryOwner) {
                HomeScreen(
                    selectedYear = 2024, onYearChange = {}, sessions = emptyList(), establishmentSuggestions = emptyList(),
                    googleUserData = null, onOpenGoogleLogin = {}, onCreateSession = { _, _ -> }, onUpdateSessionDate = { _, _ -> },
                    onOpenSession = {}, onDeleteSession = {}, onSelectMonth = {}, onOpenReports = {}, onOpenCategories = {},
                    onPasteFromClipboard = {}, onScanBarcode = { scanned = true }, onImportFromNfceUrl = { imported = it },
                    onOpenNfGoianaSync = {}, onOpenSefazKeyLookup = {}, onImportFromQuickLine = {}
                )
            }
        }
        // The dialog opens only from this content-described button, so any test that needs it
        // calls this first.
        compose.onNodeWithContentDescription("Escanear Nota").performClick()
    }

    /**
     * Clears `imported` first so that an earlier import cannot satisfy the wait, then polls for up
     * to 60 s, idling compose between checks until the import callback fires.
     */
    private fun importedFrom(button: String): String? {
        imported = null
        compose.onNodeWithText(button).performClick()
        compose.waitUntil(60_000) { compose.waitForIdle(); imported != null }
        return imported
    }

    /**
     * The same QR picture is fed through both paths; the dialog closes after the gallery import,
     * so it is reopened before the camera option is used.
     */
    @Test fun galleryOrCameraPictureOfAReceiptQrCodeImportsItsUrl() {
        val url = "http://127.0.0.1:8080/nfeweb/sites/nfce/danfeNFCe?p=52240812345678000190650010000123451000123456|2|1|1|0A1B2C3D"
        // `qrCode` encodes the URL into a PNG file, and the import must return the exact same
        // string.
        picture = Uri.fromFile(qrCode(url))
        openDialog()
        assertEquals(url, importedFrom("Escolher Foto da Galeria"))
        // The gallery launcher was started with an image MIME filter.
        assertEquals("image/*", launched)
        compose.onNodeWithText("Escolher Foto da Galeria").assertDoesNotExist()
        compose.onNodeWithContentDescription("Escanear Nota").performClick()
        assertEquals(url, importedFrom("Fotografar Cupom (Foto)"))
        // The camera was given a content URI to write into, not a file URI.
        assertEquals("content", (launched as Uri).scheme)
    }

    /**
     * A blank 300×200 PNG holds neither a QR code nor an access key, so only the not-found toast
     * appears.
     */
    @Test fun galleryPictureWithNeitherQrCodeNorKeyGivesTheNotFoundToast() {
        picture = Uri.fromFile(png(300, 200) {})
        openDialog()
        compose.onNodeWithText("Escolher Foto da Galeria").performClick()
        compose.waitUntil(60_000) { compose.waitForIdle(); ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Nenhum QR Code ou chave de acesso encontrado na imagem.", ShadowToast.getTextOfLatestToast())
        // `imported` was never reset here, so null also shows that no import happened since the
        // test began.
        assertEquals(null, imported)
    }

    /**
     * The scan option calls `onScanBarcode` and closes the dialog.
     */
    @Test fun scanButtonStartsTheQrScan() {
        openDialog()
        compose.onNodeWithText("Escanear QR Code").performClick()
        assertTrue(scanned)
        compose.onNodeWithText("Escanear QR Code").assertDoesNotExist()
    }
}
