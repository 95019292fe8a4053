/*
 * Drives the reports screen with a real view model over an in-memory Room database holding five
 * sessions across the first three months, then checks the texts the screen shows. Tests pick a
 * month through the month selector and wait for text that appears only once the view model's flows
 * have delivered. They then find nodes by text, by sibling labels or by the chart's text-less tap
 * targets. Taps on purchases report the session id through onSessionClick into opened.
 */
package com.valtara.appmercado.ui.screens

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.valtara.appmercado.data.cloud.GoogleAuthManager
import com.valtara.appmercado.data.local.AppDatabase
import com.valtara.appmercado.data.local.entity.ShoppingItem
import com.valtara.appmercado.data.repository.ShoppingRepository
import com.valtara.appmercado.ui.viewmodel.ShoppingViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import java.text.NumberFormat
import java.util.Calendar
import java.util.Locale

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w420dp-h4000dp")
class ReportsScreenTest {
    @get:Rule val compose = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Without allowMainThreadQueries, Room would refuse the runBlocking inserts and reads made on
     * the test thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()
    private val repository = ShoppingRepository(db.shoppingDao(), db.frequentProductDao(), db.productAliasDao())
    private var opened: Long? = null
    /**
     * Id of the session on the third day of month 3, stored in setUp; the tap on its purchase row
     * must report it.
     */
    private var march3 = 0L

    // Items as name, quantity, unit price and category.
    private fun session(store: String, month: Int, day: Int, vararg items: List<Any>): Long = runBlocking {
        // Calendar months are zero-based, hence month - 1; each purchase is stamped at ten in the
        // morning of the given day.
        val time = Calendar.getInstance().apply { set(2024, month - 1, day, 10, 0) }.timeInMillis
        // The month key is the zero-padded month, a slash and the year, the form in which the
        // screen groups purchases.
        val id = repository.createSession(String.format("%02d/2024", month), store, time)
        // Each list is destructured into four parts and cast, so a list in another order or with
        // other types throws ClassCastException.
        items.forEach { (name, quantity, price, category) ->
            repository.insertItem(ShoppingItem(sessionId = id, name = name as String, quantity = quantity as Int, unitPrice = price as Double, category = category as String))
        }
        id
    }

    @Before fun setUp() {
        // Month totals come to 20, then 22 + 2×4 + 2×5 = 40, then 25 + 5 + 15 + 5 = 50. So the
        // year sums 110, and month 3 is up 25% on month 2.
        session("Mercado A", 1, 10, listOf("arroz", 1, 20.0, "Mercearia"))
        session("Mercado A", 2, 5, listOf("arroz", 1, 22.0, "Mercearia"), listOf("feijao", 2, 4.0, "Mercearia"))
        session("Drogaria B", 2, 20, listOf("sabonete", 2, 5.0, "Higiene"))
        march3 = session("Mercado A", 3, 3, listOf("arroz", 1, 25.0, "Mercearia"), listOf("feijao", 1, 5.0, "Mercearia"))
        session("Mercado A", 3, 15, listOf("arroz", 1, 15.0, "Mercearia"), listOf("detergente", 1, 5.0, "Limpeza"))
        val viewModel = ShoppingViewModel(repository, GoogleAuthManager(context))
        // onSessionClick keeps the tapped session's id so tests can compare it with the id that
        // createSession returned.
        compose.setContent { ReportsScreen(viewModel, 2024, onBack = {}, onSessionClick = { opened = it }) }
    }


    private fun money(value: Double) = NumberFormat.getCurrencyInstance(Locale("pt", "BR")).format(value)

    private fun waitFor(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun pickMonth(name: String) {
        // onNode needs exactly one clickable node whose text contains " de 2024", the month
        // selector; its menu then lists the month names.
        compose.onNode(hasText(" de 2024", substring = true) and hasClickAction()).performClick()
        compose.onNodeWithText(name).performClick()
    }

    /**
     * Several rows can show the same amount, so the month total is told apart by its sibling
     * label.
     */
    private fun monthTotal(value: Double) = compose.onNode(hasText(money(value)) and hasAnySibling(hasText("TOTAL DO MÊS")))

    // The chart slots: tap targets with no text, the twelve months first, then the month's days.
    private val slots get() = compose.onAllNodes(hasClickAction() and SemanticsMatcher("no text") {
        // Nodes with neither text nor content description. Indices 0 to 11 are the month bars and
        // 12 onward the days, so 12 + 2 is day 3.
        SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config
    })

    @Test fun monthTotalAndChangeOnThePreviousMonth() {
        pickMonth("Março")
        // Month 3's 50 against month 2's 40 gives the +25.0% shown.
        waitFor("+25.0% vs Fev")
        monthTotal(50.0).assertExists()
    }

    @Test fun marketsOfTheMonthAndATapOpensThatPurchase() {
        pickMonth("Fevereiro")
        waitFor("DROGARIA B")
        // In month 2 the market had one purchase and the pharmacy another; in month 3 the market
        // has two.
        compose.onNode(hasText("MERCADO A") and hasText("1 compra") and hasClickAction()).assertExists()
        pickMonth("Março")
        waitFor("2 compras")
        compose.onNode(hasText("MERCADO A") and hasText("2 compras") and hasClickAction()).performClick()
        // The market's sheet lists both month-3 purchases, 30 + 20 = 50. Tapping the 30.00 row
        // must report the session stored as march3.
        compose.onNodeWithText("2 compras em Março / 2024 • Total: ${money(50.0)}").assertExists()
        compose.onNode(hasText("03/2024") and hasText(money(30.0)) and hasClickAction()).performClick()
        assertEquals(march3, opened)
    }

    @Test fun monthlyBarsHoldTheYearAndATapChangesTheMonth() {
        // The chart caption shows the year's 110.00 once data arrives. slots[1] is the second
        // month's bar, worth 22 + 8 + 10 = 40.
        waitFor("2024: ${money(110.0)}")
        slots[1].performClick()
        compose.onNodeWithText("Fev: ${money(40.0)}").assertExists()
        compose.onNodeWithText("Fevereiro de 2024").assertExists()
        monthTotal(40.0).assertExists()
    }

    @Test fun dayBreakdownOfTheMonth() {
        pickMonth("Março")
        waitFor("2024: ${money(110.0)}")
        // Day slots are zero-based after the twelve bars. So 12 + 2 is day 3, worth 30, and 12 +
        // 14 is day 15, worth 20; day 10 has no purchase and shows 0.
        slots[12 + 2].performScrollTo().performClick()
        compose.onNodeWithText("Dia 03: ${money(30.0)} em 1 compra").assertExists()
        slots[12 + 14].performScrollTo().performClick()
        compose.onNodeWithText("Dia 15: ${money(20.0)} em 1 compra").assertExists()
        slots[12 + 9].performScrollTo().performClick()
        compose.onNodeWithText("Dia 10: ${money(0.0)} em 0 compras").assertExists()
    }

    @Test fun categoryTotalsAndACategoryTopProducts() {
        pickMonth("Março")
        waitFor("Limpeza")
        // Mercearia holds 25 + 5 + 15 = 45 of the month's 50, hence 90%; the double tap opens its
        // details with three item rows.
        compose.onNode(hasText("Mercearia", substring = true) and hasText("90%") and hasText(money(45.0))).performTouchInput { doubleClick() }
        // The details open in a bottom sheet, a window of its own that may come a frame later.
        waitFor("3 itens comprados neste mês")
        compose.onNodeWithText("3 itens comprados neste mês").assertExists()
        compose.onNodeWithText("90.0% do mês").assertExists()
        // ARROZ's 40,00 stands in the basket and now in the category's products too.
        assertEquals(2, compose.onAllNodesWithText(money(40.0)).fetchSemanticsNodes().size)
    }

    @Test fun costliestProductsOfTheMonthAndTheSearch() {
        pickMonth("Março")
        // Rice in month 3 sums two units for 40.00. Searching "sab" finds only the soap bought in
        // month 2, so it is marked as from earlier months and the rice row drops out.
        waitFor("2 un. no mês")
        compose.onNode(hasText("ARROZ") and hasText("2 un. no mês") and hasText(money(40.0))).assertExists()
        compose.onNodeWithContentDescription("Buscar produto").performClick()
        compose.onNodeWithText("Digite o nome do produto...").performTextInput("sab")
        waitFor("VILÕES (1)")
        compose.onNode(hasText("SABONETE") and hasText("Em meses anteriores")).assertExists()
        compose.onNode(hasText("ARROZ") and hasText("2 un. no mês")).assertDoesNotExist()
    }

    @Test fun aMonthWithNoPurchasesShowsEmpty() {
        pickMonth("Abril")
        // With no purchase in month 4 the total is 0, a 100% drop from month 3's 50, and empty
        // texts replace the market and product lists.
        waitFor("-100.0% vs Mar")
        monthTotal(0.0).assertExists()
        compose.onNodeWithText("Nenhum estabelecimento registrado neste mês.").assertExists()
        compose.onNodeWithText("Nenhum produto registrado neste mês.").assertExists()
        compose.onNodeWithText("Raio-X por Categoria").assertDoesNotExist()
    }

    @Test fun aProductPriceTrendAndThePurchasesHoldingIt() {
        // An extra beans purchase at 6.00 in month 1 gives beans three prices in time order: 6 in
        // month 1, 4 in month 2 and 5 in month 3.
        val january = session("Mercado A", 1, 20, listOf("feijao", 1, 6.0, "Mercearia"))
        pickMonth("Abril")
        compose.onNodeWithContentDescription("Buscar produto").performClick()
        compose.onNodeWithText("Digite o nome do produto...").performTextInput("feij")
        waitFor("Em meses anteriores")
        compose.onNode(hasText("FEIJAO") and hasText("Em meses anteriores")).performTouchInput { doubleClick() }
        waitFor("3 preços: ${money(6.0)} → ${money(4.0)} → ${money(5.0)}")
        compose.onNodeWithText("Compras em todo o histórico").assertExists()
        // The history lists the three market purchases holding beans. The month-1 row at 6.00 must
        // report the id this extra session was stored with.
        compose.onAllNodes(hasText("MERCADO A") and hasText("/2024", substring = true)).assertCountEquals(3)
        compose.onNode(hasText("01/2024") and hasText(money(6.0)) and hasClickAction()).performClick()
        assertEquals(january, opened)
        // Switching to the month scope limits the history to month 4, which has no beans, hence
        // the empty text.
        compose.onNodeWithText("Mês").performClick()
        waitFor("Sem histórico de preços.")
    }

    @Test fun linkingTwoSpellingsCountsThemAsOneAndUnlinkingSplitsThem() {
        // Two spellings of the same rice, bought in month 5 at 25 and 20, show as separate
        // products until they are linked.
        session("Mercado C", 5, 2, listOf("arroz tio joao 5kg", 1, 25.0, "Mercearia"), listOf("arroz t joao 5kg", 1, 20.0, "Mercearia"))
        pickMonth("Maio")
        waitFor("ARROZ T JOAO 5KG")
        compose.onNodeWithText("Padronizar um produto").performClick()
        compose.onNodeWithText("Buscar produto").performTextInput("tio")
        // The clickable node without 25.00 is the search result rather than the product row that
        // shows its price.
        compose.onNode(hasText("ARROZ TIO JOAO 5KG") and hasClickAction() and !hasText(money(25.0))).performClick()
        // An official name left empty is refused.
        compose.onNode(hasSetTextAction() and hasText("ARROZ TIO JOAO 5KG")).performTextReplacement("")
        val save = compose.onNode(hasText("Salvar") and hasClickAction())
        save.assertIsNotEnabled()
        compose.onNode(hasSetTextAction() and hasText("Nome oficial")).performTextInput("arroz")
        save.performClick()
        waitFor("Nome oficial: ARROZ")
        compose.onNodeWithText("Buscar variação").performTextInput("t joao")
        compose.onNodeWithText("+ Vincular").performClick()
        waitFor("Variações agrupadas sob este produto (2):")
        // Once linked, both spellings count as ARROZ: 2 units for 25 + 20 = 45. Unlinking restores
        // one unit each, at 25 and 20.
        compose.onNode(hasText("ARROZ") and hasText("2 un. no mês") and hasText(money(45.0))).assertExists()
        compose.onNodeWithText("Desvincular").performClick()
        waitFor("+ Vincular")
        compose.onNode(hasText("ARROZ") and hasText("1 un. no mês") and hasText(money(25.0))).assertExists()
        compose.onNode(hasText("ARROZ T JOAO 5KG") and hasText("1 un. no mês") and hasText(money(20.0))).assertExists()
    }
}
