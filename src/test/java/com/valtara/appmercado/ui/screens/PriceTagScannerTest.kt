/*
 * Checks price-tag reading on ML Kit Text objects built by hand: each tag is one text block, and
 * each line carries its text and a box with a given top and height. It also checks the action that
 * adds a scanned product to the list through Compose state holders.
 */
package com.valtara.appmercado.ui.screens

import android.graphics.Rect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.mlkit.vision.text.Text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PriceTagScannerTest {
    /** A tag read as one block: each line with its top and height. */
    private fun tag(vararg lines: Triple<String, Int, Int>) =
        Text(listOf(Text.TextBlock(lines.map { (text, top, height) -> Text.Line(text, Rect(10, top, 300, top + height)) })))

    @Test fun tagWithRetailAndWholesalePricesGivesTheRetailOne() {
        val read = parsePriceTag(tag(
            Triple("Sabão em pó Omo", 0, 30),
            Triple("1,6KG", 32, 20),
            Triple("ATACADO a partir de 3 un R$ 24,90", 60, 20),
            Triple("29,90", 90, 90),
            Triple("Preço por kg R$ 18,69", 190, 15),
        ))
        // Of the tag's three prices, the 90-pixel-tall line is chosen over the wholesale and
        // per-kilo ones, and the name joins the first two lines in upper case.
        assertEquals("SABÃO EM PÓ OMO 1,6KG" to 29.9, read)
    }

    @Test fun tagWithoutPriceGivesNull() {
        assertNull(parsePriceTag(tag(Triple("OFERTA", 0, 30), Triple("Confira no caixa", 40, 20))))
    }

    @Test fun scannedProductNeedsANameAndAPrice() {
        val added = mutableListOf<Triple<String, Int, Double>>()
        val name = mutableStateOf(" ")
        val price = mutableStateOf(4.5)
        val quantity = mutableIntStateOf(2)
        val detected = mutableStateOf(true)
        val action = ScannedProductAction({ n, q, p -> added += Triple(n, q, p) }, name, price, quantity, detected)
        action()
        name.value = "SABAO"
        price.value = 0.0
        // A blank name and then a zero price each leave the list and the detected flag untouched.
        // Only with both set is the product added, with the quantity state's 2, and the flag
        // cleared.
        action()
        assertTrue(added.isEmpty() && detected.value)
        price.value = 4.5
        action()
        assertEquals(listOf(Triple("SABAO", 2, 4.5)), added)
        assertFalse(detected.value)
    }
}
