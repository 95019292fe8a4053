/*
 * Exercises `HomeScreen` against a real view model from `ScreenTestData`, wired as the app's
 * navigation wires it. Each interaction is checked by the state it leaves in the view model or the
 * database rather than by the UI alone. Tests seed sessions through `data.session` before
 * `show()`, then poll with `waitFor`, because repository writes complete asynchronously. `data` is
 * closed after each test.
 */
package com.valtara.appmercado.ui.screens

import android.app.DatePickerDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.valtara.appmercado.ui.screens.ScreenTestData.Companion.at
import com.valtara.appmercado.ui.screens.ScreenTestData.Companion.monthKey
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

/**
 * The h2000dp qualifier makes the screen 2000dp tall, so cards and summary rows lower on the
 * screen are laid out without scrolling.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h2000dp")
class HomeScreenTest {
    @get:Rule val compose = createComposeRule()
    private val data = ScreenTestData()
    private val vm = data.vm
    /**
     * Set when `processClipboardImport` reports an error for pasted text.
     */
    private var pasteError = false

    @After fun close() = data.close()

    /** HomeScreen wired to the view model as AppNavigation wires it. */
    private fun show() = compose.setContent {
        // Collecting the flows as state makes the screen recompose whenever the view model changes
        // sessions or year.
        val sessions by vm.allSessions.collectAsState()
        val year by vm.selectedYear.collectAsState()
        HomeScreen(
            selectedYear = year, onYearChange = vm::updateSelectedYear, sessions = sessions,
            establishmentSuggestions = emptyList(), googleUserData = null,
            onOpenGoogleLogin = { vm.toggleBackupScreen(true) },
            onCreateSession = { name, date -> vm.createNewSession(name, date) },
            onUpdateSessionDate = { session, date -> vm.updateSessionDate(session.id, date) },
            onOpenSession = vm::loadSession, onDeleteSession = vm::deleteSession, onSelectMonth = vm::selectMonth,
            onOpenReports = { vm.toggleReportsScreen(true) }, onOpenCategories = { vm.toggleCategoriesScreen(true) },
            onPasteFromClipboard = { vm.processClipboardImport(it, onSuccess = {}, onError = { pasteError = true }) },
            onScanBarcode = {}, onImportFromNfceUrl = {},
            onOpenNfGoianaSync = { vm.toggleNfGoianaSync(true) }, onOpenSefazKeyLookup = { vm.toggleSefazKeyLookup(true) },
            onImportFromQuickLine = { vm.restoreBackup(data.context, it, onSuccess = {}, onError = {}) }
        )
    }

    /**
     * Idles compose before each check so pending recompositions and flow emissions land before
     * `condition` is read.
     */
    private fun waitFor(condition: () -> Boolean) = ScreenTestData.waitFor { compose.waitForIdle(); condition() }
    private fun card(name: String) = compose.onNodeWithText(name)
    /**
     * Each card has its own Excluir and Alterar Data icons, so the icon is matched by its
     * description together with an ancestor that carries the card's name.
     */
    private fun cardButton(name: String, description: String) =
        compose.onNode(hasContentDescription(description) and hasAnyAncestor(hasText(name)))

    /**
     * The first `Iniciar Lista` click has no name, so the dialog stays open. "padaria" is then
     * stored as "PADARIA", and 15 March 2024 gives monthYear "03/2024". Creating the list also
     * opens it.
     */
    @Test fun newListTakesANameAndADateAndRefusesABlankName() {
        show()
        compose.onNodeWithText("Criar Nova Lista").performClick()
        compose.onNodeWithText("Iniciar Lista").performClick()
        compose.onNodeWithText("Iniciar Lista").assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("padaria")
        compose.onNodeWithText("Toque para alterar").performClick()
        // The date picker is a platform dialog, not a compose node, so it is reached through
        // `ShadowDialog` and confirmed by calling its positive-button handler directly.
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(2024, Calendar.MARCH, 15)
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE)
        compose.onNodeWithText("Iniciar Lista").performClick()
        waitFor { vm.currentSessionId.value != null }
        val session = data.sessions().single()
        assertEquals("PADARIA" to "03/2024", session.establishmentName to session.monthYear)
        assertEquals(session.id, vm.currentSessionId.value)
    }

    /**
     * A plain tap on a card loads that session as the current one.
     */
    @Test fun tappingAListOpensIt() {
        val session = data.session("ATACADAO", at(2024, 5, 1))
        show()
        card("ATACADAO").performClick()
        assertEquals(session.id, vm.currentSessionId.value)
    }

    /**
     * Sessions fall on days 1 to 3 of the same month, one per market.
     */
    @Test fun oneListIsDeletedFromItsBinAndSeveralAfterALongPress() {
        listOf("ATACADAO", "BIG BOX", "CARREFOUR").forEachIndexed { day, name -> data.session(name, at(2024, 5, day + 1)) }
        show()
        cardButton("ATACADAO", "Excluir").performClick()
        // Cancelling the confirmation keeps the list; the second try confirms and leaves two
        // sessions.
        compose.onNodeWithText("Cancelar").performClick()
        cardButton("ATACADAO", "Excluir").performClick()
        compose.onNodeWithText("Excluir").performClick()
        waitFor { data.sessions().size == 2 }

        // A long press starts selection mode, so the following tap on CARREFOUR adds it to the
        // selection instead of opening it, and `currentSessionId` stays null.
        card("BIG BOX").performTouchInput { longClick() }
        card("CARREFOUR").performClick()
        assertEquals(null, vm.currentSessionId.value)
        // The bulk button's label carries the selection count, here 2.
        compose.onNodeWithText("Excluir (2)").performClick()
        compose.onNodeWithText("Excluir").performClick()
        waitFor { data.sessions().isEmpty() }
        compose.onNodeWithText("Nenhuma compra registrada ainda").assertExists()
    }

    /**
     * Confirming 10 June 2023 in the card's calendar moves the session to monthYear "06/2023".
     */
    @Test fun aListsDateIsChangedFromItsCalendar() {
        data.session("ATACADAO", at(2024, 5, 1))
        show()
        cardButton("ATACADAO", "Alterar Data").performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(2023, Calendar.JUNE, 10)
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE)
        waitFor { data.sessions().single().monthYear == "06/2023" }
    }

    /**
     * Seeds one plain, one imported and one discounted session. `Manuais` shows both non-imported
     * ones, the discounted session included. `NFC-e / SEFAZ` shows only the imported one, and `Com
     * Desconto` shows only the discounted one.
     */
    @Test fun listsAreFilteredByKindAndSearchedByMarket() {
        data.session("ATACADAO", at(2024, 5, 1))
        data.session("BIG BOX", at(2024, 5, 2), imported = true)
        data.session("CARREFOUR", at(2024, 5, 3), discount = 2.0)
        show()
        val names = listOf("ATACADAO", "BIG BOX", "CARREFOUR")
        // Returns the names that have at least one node on screen, in the order of `names`, so the
        // results can be compared as lists.
        fun shown() = names.filter { compose.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() }
        waitFor { shown() == names }
        val filters = listOf("Manuais" to listOf("ATACADAO", "CARREFOUR"), "NFC-e / SEFAZ" to listOf("BIG BOX"), "Com Desconto" to listOf("CARREFOUR"))
        for ((filter, expected) in filters) {
            compose.onNodeWithText(filter).performClick()
            assertEquals(expected, shown())
        }
        // Resets to `Todas` first, so the search runs over every list; "big" matches "BIG BOX"
        // regardless of case, and the header counts the one result.
        compose.onNodeWithText("Todas").performClick()
        compose.onNodeWithContentDescription("Buscar listas").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("big")
        assertEquals(listOf("BIG BOX"), shown())
        compose.onNodeWithText("Resultados (1)").assertExists()
    }

    /**
     * The arrow lowers the year by one. Tapping the shown year and then the original year's entry
     * sets it back.
     */
    @Test fun theYearChangesByArrowAndByPicker() {
        val year = vm.selectedYear.value
        show()
        compose.onNodeWithContentDescription("Año anterior").performClick()
        assertEquals(year - 1, vm.selectedYear.value)
        compose.onNodeWithText("${year - 1}").performClick()
        compose.onNodeWithText("$year").performClick()
        assertEquals(year, vm.selectedYear.value)
    }

    /**
     * The history row is matched by both its total and its purchase count, then tapping it selects
     * the month key for the current time.
     */
    @Test fun aMonthOfTheHistoryOpensIt() {
        val now = System.currentTimeMillis()
        data.session("ATACADAO", now, total = 12.0)
        show()
        waitFor { vm.allSessions.value.isNotEmpty() }
        compose.onNode(hasText(data.money.format(12.0)) and hasText("1 compra(s)")).performClick()
        assertEquals(monthKey(now), vm.selectedMonth.value)
    }

    /**
     * This month holds 30 + 20 = 50 and last month holds 40, so the change is (50 − 40) / 40 =
     * +25% and the average ticket is 50 / 2 = 25. The session two years back never counts.
     */
    @Test fun theSummaryTotalsTheMonthTheYearAndTheChangeOnThePreviousMonth() {
        val now = Calendar.getInstance()
        val lastMonth = (now.clone() as Calendar).apply { add(Calendar.MONTH, -1) }
        data.session("ATACADAO", now.timeInMillis, total = 30.0)
        data.session("BIG BOX", now.timeInMillis, total = 20.0)
        data.session("CARREFOUR", lastMonth.timeInMillis, total = 40.0)
        data.session("DIA", at(now.get(Calendar.YEAR) - 2, 0, 5), total = 99.0)
        show()
        waitFor { vm.allSessions.value.size == 4 }
        val sameYear = lastMonth.get(Calendar.YEAR) == now.get(Calendar.YEAR)
        // The same amount can appear on a clickable history row, so the summary figure is the node
        // without a click action.
        compose.onNode(hasText(data.money.format(50.0)) and !hasClickAction()).assertExists()
        // `String.format` uses the default locale, the same one the screen formats with.
        compose.onNodeWithText("+${String.format("%.1f", 25.0)}% vs mês anterior").assertExists()
        compose.onNodeWithText("2 compra(s) · ticket médio ${data.money.format(25.0)}").assertExists()
        // In January, last month falls in the previous year, so the year total is only 50 over 2
        // purchases; otherwise it is 30 + 20 + 40 = 90 over 3.
        val (yearTotal, yearCount) = if (sameYear) 90.0 to 3 else 50.0 to 2
        compose.onNodeWithText("Total em ${now.get(Calendar.YEAR)}: ${data.money.format(yearTotal)} ($yearCount compras)").assertExists()
    }

    /**
     * A pasted backup export of the one session is restored and leaves two sessions. Pasted plain
     * text goes to `processClipboardImport`, which must report an error.
     */
    @Test fun pastedTextGoesToTheBackupRestoreWhenJsonElseToTheReceiptImport() {
        data.session("ATACADAO", at(2024, 5, 1))
        val clipboard = data.context.getSystemService(ClipboardManager::class.java)!!
        show()
        clipboard.setPrimaryClip(ClipData.newPlainText("", runBlocking { data.repository.exportFullBackupJson() }))
        compose.onNodeWithText("Colar").performClick()
        waitFor { data.sessions().size == 2 }
        clipboard.setPrimaryClip(ClipData.newPlainText("", "texto sem nota"))
        compose.onNodeWithText("Colar").performClick()
        waitFor { pasteError }
    }

    /**
     * Each drawer entry must set its view-model flag, and the About entry opens a dialog that is
     * then closed. Finally, the dock icons must set the Reports and Categories flags.
     */
    @Test fun eachDrawerEntryAndDockShortcutReachesItsCallback() {
        show()
        val entries = listOf(
            "Relatórios & Gráficos" to vm.isReportsScreenOpen, "Categorias de Produtos" to vm.isCategoriesScreenOpen,
            "Nota Fiscal Goiana (GO)" to vm.isNfGoianaSyncOpen, "Consultar Chave SEFAZ" to vm.isSefazKeyLookupOpen,
            "Backup & Nuvem" to vm.isBackupScreenOpen
        )
        for ((title, open) in entries) {
            // The menu is opened again before every pick.
            compose.onNodeWithContentDescription("Menu").performClick()
            compose.onNodeWithText(title).performClick()
            compose.waitForIdle()
            assertTrue(title, open.value)
        }
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Sobre o SomaAi (v4.9)").performClick()
        compose.onNodeWithText("Sobre o SomaAi").assertExists()
        compose.onNodeWithText("Fechar").performClick()

        // The flags are cleared first, so only the dock clicks can set them again.
        vm.toggleReportsScreen(false)
        vm.toggleCategoriesScreen(false)
        compose.onNodeWithContentDescription("Relatórios").performClick()
        compose.onNodeWithContentDescription("Categorias").performClick()
        assertTrue(vm.isReportsScreenOpen.value && vm.isCategoriesScreenOpen.value)
    }
}
