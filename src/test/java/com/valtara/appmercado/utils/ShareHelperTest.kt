/*
 * Round-trips a session with 12 items through ShareHelper's deep link: it encodes the link, parses
 * it as a Uri and decodes the "dados" query parameter. The data must come back equal, except that
 * names are upper-cased.
 */
package com.valtara.appmercado.utils

import android.net.Uri
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.valtara.appmercado.data.local.entity.ShoppingItem
import com.valtara.appmercado.data.local.entity.ShoppingSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ShareHelperTest {
    @Test
    fun listSharedAsALinkIsReadBackFromItsUriWithNamesUppercased() {
        val session = ShoppingSession(3, "03/2024", 1_000L, 31.5, establishmentName = " mercado bom", discountAmount = 1.5)
        // Items 1 to 12, with quantity n, price n × 1.25 (item 12 costs 15.0) and the flag set on
        // even n.
        val items = (1..12).map { ShoppingItem(it.toLong(), 3, "produto $it", it, it * 1.25, it % 2 == 0, "Mercearia") }
        // encodeToDeepLink can return null, so the test asserts that it doesn't.
        val link = ShareHelper.encodeToDeepLink(session, items)!!
        // a '+' of the Base64 data, which a second URL decoding would turn into a space
        assertTrue(link.contains("%2B"))

        val uri = Uri.parse(link)
        assertEquals("mercadoapp" to "compartilhar", uri.scheme to uri.host)
        val expected = session.copy(establishmentName = "MERCADO BOM") to items.map { it.copy(name = it.name.uppercase()) }
        // getQueryParameter already URL-decodes the parameter once before decodeFromData reads it.
        assertEquals(expected, ShareHelper.decodeFromData(uri.getQueryParameter("dados")!!))
    }
}
