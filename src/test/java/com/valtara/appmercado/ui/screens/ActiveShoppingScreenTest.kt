/*
 * Drives ActiveShoppingScreen end to end. Each test stores a session and its items through
 * ShoppingRepository, loads it into the view model and composes the screen, then taps and types as
 * a user would. It checks both the view model's state and the shown text. View model writes finish
 * later, so every check after an action goes through waitFor, which idles Compose and repeats
 * until the condition holds. Text fields are found by position among text-input nodes.
 */
package com.valtara.appmercado.ui.screens

import android.content.Context
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.viewModelScope
import androidx.room.Room
import androidx.room.withTransaction
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.valtara.appmercado.data.cloud.GoogleAuthManager
import com.valtara.appmercado.data.local.AppDatabase
import com.valtara.appmercado.data.local.entity.ShoppingItem
import com.valtara.appmercado.data.local.entity.ShoppingSession
import com.valtara.appmercado.data.repository.ShoppingRepository
import com.valtara.appmercado.ui.viewmodel.ShoppingViewModel
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * ActiveShoppingScreen on a real ShoppingViewModel and an in-memory Room database. The tests that
 * touch a cart card run on a screen tall enough to show it (the establishment dialog, whose field
 * asks for focus, never gets idle on such a screen under Robolectric, so its test keeps the default).
 */
@RunWith(AndroidJUnit4::class)
class ActiveShoppingScreenTest {
    @get:Rule val compose = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()
    private val repository = ShoppingRepository(db.shoppingDao(), db.frequentProductDao(), db.productAliasDao())
    private val vm = ShoppingViewModel(repository, GoogleAuthManager(context))
    private var shares = 0

    /**
     * The view model stops, and the writes it started finish. The in-memory database stays open,
     * as in ScreenTestData: the screen's flows may query it until the composition is disposed.
     */
    @After fun close() {
        vm.viewModelScope.cancel()
        runBlocking { db.withTransaction {} }
    }

    /**
     * Formats as Brazilian reais, so the expected strings match the totals the screen shows.
     */
    private fun brl(value: Double) = NumberFormat.getCurrencyInstance(Locale("pt", "BR")).format(value)
    private fun items() = vm.activeShoppingItems.value
    /**
     * The name field is the first text-input node and the price field the second. A layout that
     * reorders them breaks every test using these helpers.
     */
    private fun nameField() = compose.onAllNodes(hasSetTextAction())[0]
    private fun priceField() = compose.onAllNodes(hasSetTextAction())[1]
    /** Runs the main looper (where viewModelScope works) until the condition holds. */
    private fun waitFor(condition: () -> Boolean) = ScreenTestData.waitFor { compose.waitForIdle(); condition() }

    /** The stored quantity is the one the card's stepper shows, so the next tap acts on it. */
    private fun waitForShownQuantity(quantity: Int) = waitFor {
        items().single().quantity == quantity && compose.onAllNodes(hasText("$quantity") and hasAnySibling(hasText("-"))).fetchSemanticsNodes().isNotEmpty()
    }

    /** Opens a stored list at MERCADO BOM holding the given items (name to unit price). */
    private fun open(vararg stored: Pair<String, Double>, discount: Double = 0.0) {
        val id = runBlocking {
            val id = repository.insertSessionWithTotal(ShoppingSession(monthYear = "03/2024", timestamp = 1_710_000_000_000, establishmentName = "Mercado Bom", discountAmount = discount))
            stored.forEach { (name, price) -> repository.insertItem(ShoppingItem(sessionId = id, name = name, unitPrice = price)) }
            id
        }
        vm.loadSession(id)
        compose.setContent { ActiveShoppingScreen(viewModel = vm, onBack = {}, onShare = { shares++ }) }
        // Taps wait until both the items and the session list have reached the view model, so they
        // act on the loaded list. The establishment stored as "Mercado Bom" is the one later shown
        // as MERCADO BOM.
        waitFor { items().size == stored.size && vm.allSessions.value.isNotEmpty() }
    }

    /**
     * Types a name and price, then presses ADICIONAR. Callers wait on the item count, since the
     * insert finishes after the click.
     */
    private fun add(name: String, typedPrice: String) {
        nameField().performTextInput(name)
        priceField().performTextInput(typedPrice)
        compose.onNodeWithText("ADICIONAR").performClick()
    }

    @Test fun addingTwoItemsShowsTheTotalsWithTheDiscount() {
        open(discount = 2.0)
        // Pressing Aumentar before the first add sets its quantity to 2. The typed "12.50" and
        // "790" are stored as 12.5 and 7.9. So the gross is 2 × 12.5 + 7.9 = 32.9, the 2.0
        // discount leaves 30.9, and 2 + 1 units give "3 itens".
        compose.onNodeWithContentDescription("Aumentar").performClick()
        add("arroz", "12.50")
        waitFor { items().size == 1 }
        add("feijao", "790")
        waitFor { items().size == 2 }
        assertEquals(listOf(Triple("ARROZ", 2, 12.5), Triple("FEIJAO", 1, 7.9)), items().map { Triple(it.name, it.quantity, it.unitPrice) })
        compose.onNodeWithText("Bruto: ${brl(32.9)}").assertExists()
        compose.onNodeWithText("Desconto: -${brl(2.0)}").assertExists()
        compose.onNodeWithText("Total: ${brl(30.9)}").assertExists()
        compose.onNodeWithText("3 itens").assertExists()
    }

    @Test fun pickingASuggestionFillsTheName() {
        open("CAFE PILAO" to 18.0)
        // A new empty session at another store leaves CAFE PILAO only in the earlier list. The
        // suggestion for "pil" therefore comes from that list, not from the open one.
        vm.createNewSession("Outro Mercado")
        waitFor { items().isEmpty() }
        nameField().performTextInput("pil")
        compose.onNodeWithText("CAFE PILAO").performClick()
        nameField().assert(hasText("CAFE PILAO"))
    }

    @Config(qualifiers = "w400dp-h1000dp")
    @Test fun editingAnItemSavesNameQuantityAndPrice() {
        open("LEITE" to 4.0)
        compose.onNodeWithContentDescription("Editar").performClick()
        nameField().assert(hasText("LEITE"))
        nameField().performTextReplacement("leite integral")
        // The quantity goes from 1 to 2, and the typed "550" becomes 5.5. After saving, the form
        // is back in add mode, hence the ADICIONAR check.
        compose.onNodeWithContentDescription("Aumentar").performClick()
        priceField().performTextReplacement("550")
        compose.onNodeWithText("Salvar Alterações").performClick()
        waitFor { items().single().name == "LEITE INTEGRAL" }
        assertEquals(2 to 5.5, items().single().let { it.quantity to it.unitPrice })
        compose.onNodeWithText("ADICIONAR").assertExists()
    }

    @Config(qualifiers = "w400dp-h1000dp")
    @Test fun checkingAnItemMarksIt() {
        open("PAO" to 1.0)
        // The first clickable node that shares a parent with PAO's text is taken as the check
        // control. A layout that puts another clickable there first breaks this.
        compose.onAllNodes(hasClickAction() and hasAnySibling(hasText("PAO")))[0].performClick()
        waitFor { items().single().isChecked }
        compose.onNodeWithContentDescription("Marcado").assertExists()
    }

    @Config(qualifiers = "w400dp-h1000dp")
    @Test fun stepperChangesTheQuantityAndMinusAtOneAsksToDelete() {
        open("OVO" to 1.0)
        // Each tap waits for the stored and shown quantity to agree, so the next tap acts on the
        // new value. Minus at 1 opens the delete dialog instead of going to 0, and cancelling
        // leaves 1.
        compose.onNodeWithText("+").performClick()
        waitForShownQuantity(2)
        compose.onNodeWithText("-").performClick()
        waitForShownQuantity(1)
        compose.onNodeWithText("-").performClick()
        waitFor { compose.onAllNodesWithText("Excluir Produto").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Cancelar").performClick()
        compose.waitForIdle()
        assertEquals(1, items().single().quantity)
    }

    @Config(qualifiers = "w400dp-h1000dp")
    @Test fun deletingAnItemAsksFirst() {
        open("SAL" to 2.0)
        // The icon found by content description only opens the confirmation. The button with the
        // text Excluir inside the dialog is what deletes.
        compose.onNodeWithContentDescription("Excluir").performClick()
        compose.onNodeWithText("Deseja remover 'SAL' da lista de compras?").assertExists()
        compose.onNodeWithText("Excluir").performClick()
        waitFor { items().isEmpty() }
    }

    @Test fun renamingTheEstablishment() {
        open("PAO" to 1.0)
        compose.onNodeWithText("em MERCADO BOM").performClick()
        // The dialog field holds the current name upper-cased. The typed "atacadão" is stored as
        // ATACADÃO.
        compose.onNode(hasSetTextAction() and hasText("MERCADO BOM")).performTextReplacement("atacadão")
        compose.onNodeWithText("Salvar").performClick()
        waitFor { vm.allSessions.value.single().establishmentName == "ATACADÃO" }
        compose.onNodeWithText("em ATACADÃO").assertExists()
    }

    @Test fun captureOpensTheScannerAndBackLeavesIt() {
        open()
        // The scanner asks for camera permission, which this test never grants, so its Autorizar
        // Câmera prompt shows. Voltar returns to the list.
        compose.onNodeWithText("CAPTURAR").performClick()
        compose.onNodeWithText("Autorizar Câmera").assertExists()
        compose.onNodeWithContentDescription("Voltar").performClick()
        compose.onNodeWithText("CAPTURAR").assertExists()
    }

    @Test fun shareHandsTheListOn() {
        open("PAO" to 1.0)
        compose.onNodeWithText("Compartilhar").performClick()
        assertEquals(1, shares)
    }

    @Test fun finishingClosesTheList() {
        open("PAO" to 1.0)
        compose.onNodeWithText("Finalizar").performClick()
        // Finalizar closes the list, leaving no current session id.
        waitFor { vm.currentSessionId.value == null }
    }
}
