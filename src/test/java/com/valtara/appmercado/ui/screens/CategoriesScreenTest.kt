/*
 * Tests CategoriesScreen for 2023, with each purchase inserted as a one-item session in a chosen
 * month. It covers per-category and month totals, switching months, search and chip filters, and
 * moving a product to another or a new category. It also covers restyling a default category,
 * renaming and deleting a custom one, and refusing a bad new name. Checks read the screen, the
 * items stored in Room and CategoryHelper's process-wide state, which CategoryHelper.init loads
 * before each screen is composed.
 */
package com.valtara.appmercado.ui.screens

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.valtara.appmercado.data.cloud.GoogleAuthManager
import com.valtara.appmercado.data.local.AppDatabase
import com.valtara.appmercado.data.local.entity.ShoppingItem
import com.valtara.appmercado.data.repository.ShoppingRepository
import com.valtara.appmercado.ui.viewmodel.ShoppingViewModel
import com.valtara.appmercado.utils.CategoryHelper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.text.NumberFormat
import java.util.Calendar
import java.util.Locale

/** CategoryHelper is process-wide: every product and custom category name here is unique to its test. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h2000dp") // height only: a width qualifier freezes dialogs holding a text field under Robolectric
class CategoriesScreenTest {
    @get:Rule val compose = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()
    private val repository = ShoppingRepository(db.shoppingDao(), db.frequentProductDao(), db.productAliasDao())
    private val vm = ShoppingViewModel(repository, GoogleAuthManager(context))
    private val brl = NumberFormat.getCurrencyInstance(Locale("pt", "BR"))
    /**
     * Calendar months are zero-based, so 1 is added to get 1 to 12, used for the session's month
     * text and for indexing months.
     */
    private val month = Calendar.getInstance().get(Calendar.MONTH) + 1
    private val months = listOf("Janeiro", "Fevereiro", "Março", "Abril", "Maio", "Junho", "Julho", "Agosto", "Setembro", "Outubro", "Novembro", "Dezembro")


    /** A session of [inMonth]/2023 holding one item. */
    private fun buy(name: String, category: String, price: Double, inMonth: Int = month) = runBlocking {
        // For month 3 the session is stored as "03/2023", which matches selectedYear = 2023 in
        // show.
        val id = repository.createSession("%02d/2023".format(inMonth))
        repository.insertItem(ShoppingItem(sessionId = id, name = name, unitPrice = price, category = category))
    }

    private fun categoryOf(name: String) = runBlocking { db.shoppingDao().getAllItemsDirect().single { it.name == name }.category }

    private fun show(firstHeader: String) {
        CategoryHelper.init(context)
        compose.setContent { CategoriesScreen(vm, selectedYear = 2023, onBack = {}) }
        await(firstHeader)
    }

    private fun await(text: String) = compose.waitUntil(30_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun gone(text: String) = compose.waitUntil(30_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** A category card's header, holding its name and total. */
    private fun header(category: String, total: Double) = compose.onNode(hasText(category) and hasText(brl.format(total)))

    /**
     * A chip shows the category's emoji before its name, so its text is built the same way to tell
     * it apart from the card header.
     */
    private fun chip(category: String) = "${CategoryHelper.getCategoryEmoji(category)} $category"

    @Test fun monthSpendingByCategoryAndAnotherMonthWhenSwitched() {
        buy("PICANHA M1", "Açougue", 50.0)
        buy("COSTELA M1", "Açougue", 30.0)
        buy("BANANA M1", "Hortifruti", 10.0)
        // month % 12 + 1 is the next month, wrapping 12 to 1, so this purchase lies outside the
        // month shown first.
        buy("SABAO M1", "Limpeza", 7.5, inMonth = month % 12 + 1)
        show("Açougue")
        header("Açougue", 80.0).assertExists()
        header("Hortifruti", 10.0).assertExists()
        // 90 = 50 + 30 + 10, the month's total over both categories. Limpeza's purchase belongs to
        // the next month.
        compose.onNodeWithText(brl.format(90.0)).assertExists()
        compose.onNodeWithText("Limpeza").assertDoesNotExist()

        // Tapping the current month's name opens the month choice. months[month % 12] is the next
        // month's name, so month 12 picks index 0, Janeiro.
        compose.onNodeWithText(months[month - 1]).performClick()
        compose.onNodeWithText(months[month % 12]).performClick()
        gone("Açougue")
        header("Limpeza", 7.5).assertExists()
        // With a single purchase in the month, 7.5 is expected twice: on the Limpeza card and as
        // the month's total.
        assertEquals(2, compose.onAllNodesWithText(brl.format(7.5)).fetchSemanticsNodes().size)
    }

    @Test fun searchAndCategoryChipFilterTheCards() {
        buy("FRALDA S2", "Higiene", 20.0)
        buy("DETERGENTE S2", "Limpeza", 3.0)
        show("Higiene")
        compose.onNodeWithContentDescription("Pesquisar").performClick()
        // Searching "deterg" keeps only Limpeza's card, and closing the search brings Higiene
        // back.
        compose.onNodeWithText("Buscar produtos...").performTextInput("deterg")
        gone("Higiene")
        compose.onNodeWithText("Limpeza").assertExists()
        compose.onNodeWithContentDescription("Fechar busca").performClick()
        await("Higiene")

        // Selecting the Higiene chip hides the other cards.
        compose.onNodeWithText(chip("Higiene")).performClick()
        compose.onNodeWithText("Limpeza").assertDoesNotExist()
        compose.onNodeWithText("Higiene").assertExists()
    }

    @Test fun movedProductChangesCategoryAndTotals() {
        buy("MAMINHA T3", "Açougue", 20.0)
        buy("FRALDINHA T3", "Açougue", 5.0)
        show("Açougue")
        // Opening the card lists its products, and tapping one opens the picker. Choosing Bebidas
        // moves the 20 out of Açougue's 25, leaving 5. Both the stored item and CategoryHelper's
        // mapping must change.
        compose.onNodeWithText("Açougue").performClick()
        compose.onNodeWithText("MAMINHA T3").performClick()
        compose.onNodeWithText(chip("Bebidas")).performClick()
        await("Bebidas")
        header("Bebidas", 20.0).assertExists()
        header("Açougue", 5.0).assertExists()
        assertEquals("Bebidas", categoryOf("MAMINHA T3"))
        assertEquals("Bebidas", CategoryHelper.getCategory("MAMINHA T3"))
    }

    @Test fun customCategoryCreatedFromThePickerTakesThePendingProduct() {
        buy("RACAO C4", "Mercearia", 12.0)
        show("Mercearia")
        compose.onNodeWithText("Mercearia").performClick()
        compose.onNodeWithText("RACAO C4").performClick()
        // + Nova creates a category from inside the picker, and the product being moved lands in
        // it, which empties Mercearia.
        compose.onNodeWithText("+ Nova").performClick()
        compose.onNodeWithText("Nome da categoria").performTextInput("Casa C4")
        compose.onNodeWithText("Salvar").performClick()
        await("Casa C4")
        gone("Mercearia")
        assertTrue(CategoryHelper.isCustomCategory("Casa C4"))
        assertEquals("Casa C4", categoryOf("RACAO C4"))
    }

    @Test fun pencilRestylesADefaultCategory() {
        buy("QUEIJO R5", "Laticínios", 9.0)
        show("Laticínios")
        compose.onNodeWithContentDescription("Editar Categoria").performClick()
        // The emoji may lie outside the visible part of the dialog, so it is scrolled to before
        // the click.
        compose.onNodeWithText("🎁").performScrollTo().performClick()
        // The colour swatches are the dialog's only clickable nodes without text, in PRESET_COLORS order.
        compose.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog()) and !hasText("", substring = true))[10].performScrollTo().performClick()
        compose.onNodeWithText("Salvar").performClick()
        gone("Personalizar Categoria")
        compose.onNodeWithText("🎁").assertExists()
        // item is read before updateCategory resets Laticínios' look, since CategoryHelper state
        // outlives this test. The assert still expects the restyled values on item, and that it
        // stays a default category.
        val item = CategoryHelper.getCategoryItem("Laticínios")
        CategoryHelper.updateCategory(context, "Laticínios", "Laticínios", "🧀", "#F59E0B")
        assertEquals("🎁" to "#EC4899", item.emoji to item.colorHex)
        assertFalse(item.isCustom)
    }

    @Test fun customCategoryIsRenamedThenDeletedWithItsProductBackInOutros() {
        CategoryHelper.addCustomCategory(context, "Bazar D6", "🎁", "#EF4444")
        buy("XYZZY D6", "Bazar D6", 4.0)
        show("Bazar D6")
        compose.onNodeWithContentDescription("Editar Categoria").performClick()
        // The edit dialog's field is found by its current text. Saving the new name also moves the
        // stored item to it, which the wait on categoryOf checks.
        compose.onNode(hasSetTextAction() and hasText("Bazar D6")).performTextReplacement("Bazar Novo D6")
        compose.onNodeWithText("Salvar").performClick()
        await("Bazar Novo D6")
        compose.waitUntil(30_000) { categoryOf("XYZZY D6") == "Bazar Novo D6" }

        compose.onNodeWithContentDescription("Editar Categoria").performClick()
        compose.onNodeWithContentDescription("Excluir Categoria").performClick()
        // Deleting the custom category sends its product to Outros and removes the category from
        // CategoryHelper.
        compose.onNodeWithText("Excluir").performClick()
        await("Outros")
        gone("Bazar Novo D6")
        assertEquals("Outros", categoryOf("XYZZY D6"))
        assertFalse(CategoryHelper.isCustomCategory("Bazar Novo D6"))
    }

    @Test fun newCategoryWithEmptyOrExistingNameIsRefused() {
        buy("ARROZ N7", "Mercearia", 6.0)
        show("Mercearia")
        compose.onNodeWithContentDescription("Nova Categoria").performClick()
        // With an empty name Salvar is disabled. The lower-case "hortifruti" is refused with a
        // Toast, so the existing-name check ignores case.
        compose.onNodeWithText("Salvar").assertIsNotEnabled()
        compose.onNodeWithText("Nome da categoria").performTextInput("hortifruti")
        compose.onNodeWithText("Salvar").performClick()
        assertEquals("Já existe uma categoria com este nome.", ShadowToast.getTextOfLatestToast())
        assertFalse(CategoryHelper.isCustomCategory("hortifruti"))
    }
}
