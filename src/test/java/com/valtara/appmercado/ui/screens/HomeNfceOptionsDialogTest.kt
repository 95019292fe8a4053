package com.valtara.appmercado.ui.screens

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
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.valtara.appmercado.utils.NfceOcrHelperTest.Companion.png
import com.valtara.appmercado.utils.NfceOcrHelperTest.Companion.qrCode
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
    private var picture: Uri? = null
    private var launched: Any? = null
    private var scanned = false
    private var imported: String? = null

    private val registryOwner = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                launched = input
                dispatchResult(requestCode, picture)
            }
        }
    }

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
        compose.onNodeWithContentDescription("Escanear Nota").performClick()
    }

    @Test fun galleryPictureOfAReceiptQrCodeImportsItsUrl() {
        val url = "http://127.0.0.1:8080/nfeweb/sites/nfce/danfeNFCe?p=52240812345678000190650010000123451000123456|2|1|1|0A1B2C3D"
        picture = Uri.fromFile(qrCode(url))
        openDialog()
        compose.onNodeWithText("Escolher Foto da Galeria").performClick()
        compose.waitUntil(60_000) { compose.waitForIdle(); imported != null }
        assertEquals("image/*", launched)
        assertEquals(url, imported)
        compose.onNodeWithText("Escolher Foto da Galeria").assertDoesNotExist()
    }

    @Test fun galleryPictureWithNeitherQrCodeNorKeyGivesTheNotFoundToast() {
        picture = Uri.fromFile(png(300, 200) {})
        openDialog()
        compose.onNodeWithText("Escolher Foto da Galeria").performClick()
        compose.waitUntil(60_000) { compose.waitForIdle(); ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Nenhum QR Code ou chave de acesso encontrado na imagem.", ShadowToast.getTextOfLatestToast())
        assertEquals(null, imported)
    }

    @Test fun scanButtonStartsTheQrScan() {
        openDialog()
        compose.onNodeWithText("Escanear QR Code").performClick()
        assertTrue(scanned)
        compose.onNodeWithText("Escanear QR Code").assertDoesNotExist()
    }
}
