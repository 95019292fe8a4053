/*
 * Checks CategoryHelper's custom categories and its keyword guessing through its public calls,
 * using the application Context that ApplicationProvider gives. The first test runs in one fixed
 * order: it adds "Pet Shop", lists it, assigns an item to it and deletes it. Each later step
 * relies on the earlier ones, so reordering them breaks the assertions.
 */
package com.valtara.appmercado.utils

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CategoryHelperTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun customCategoryIsListedBeforeOutrosAndRefusedWhenBlankOrTaken() {
        // The name is padded with spaces, yet the test later finds it as "Pet Shop", so names are
        // expected to be trimmed before they are stored.
        assertTrue(CategoryHelper.addCustomCategory(context, "  Pet Shop ", "🐶", "#EF4444"))
        // The same name in lower case counts as taken, so names are compared ignoring case.
        assertFalse(CategoryHelper.addCustomCategory(context, "pet shop", "🐶", "#EF4444"))
        // This test never added this name, yet it must be refused, so it has to clash with a
        // category the helper already has.
        assertFalse(CategoryHelper.addCustomCategory(context, "hortifruti", "🍎", ""))
        assertFalse(CategoryHelper.addCustomCategory(context, "   ", "", ""))
        val all = CategoryHelper.getAllCategories()
        assertEquals("Outros", all.last())
        // Custom categories go just before "Outros", which stays last.
        assertEquals(listOf("Pet Shop", "Outros"), all.takeLast(2))
        assertTrue(CategoryHelper.isCustomCategory("PET SHOP"))

        CategoryHelper.setCustomCategory(context, "Ração Golden", "Pet Shop")
        // The item name is looked up with spaces and in lower case.
        assertEquals("Pet Shop", CategoryHelper.getCategory(" ração golden "))
        assertTrue(CategoryHelper.deleteCustomCategory(context, "Pet Shop"))
        assertFalse(CategoryHelper.isCustomCategory("Pet Shop"))
        // Once its category is deleted, an item falls back to "Outros".
        assertEquals("Outros", CategoryHelper.getCategory("Ração Golden"))
    }

    @Test
    fun guessesByKeywordWithOrWithoutAccents() {
        // This asserts no particular category, only that accents and case make no difference.
        assertEquals(CategoryHelper.guessCategory("LIMÃO TAHITI"), CategoryHelper.guessCategory("limao tahiti"))
        assertEquals("Outros", CategoryHelper.guessCategory("xyzzy 123"))
        assertEquals("Bebidas", CategoryHelper.guessCategory("CERVEJA LATA 350ML"))
        assertEquals("Mercearia", CategoryHelper.guessCategory("MACARRAO PARAFUSO 500G"))
        assertEquals("Mercearia", CategoryHelper.guessCategory("BOLACHA MAISENA"))
    }
}
