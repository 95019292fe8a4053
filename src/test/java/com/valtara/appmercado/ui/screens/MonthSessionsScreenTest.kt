/*
 * Tests the month view of purchases with a real view model and database from `ScreenTestData`.
 * `show` seeds four sessions from March to May 2024, waits until the view model lists them all,
 * selects the month, and composes the screen bound to `selectedMonth`. Every move between months
 * goes through `selectMonth`, so the tests read `selectedMonth` to see which month is shown. Date
 * changes use the platform date picker, reached through `ShadowDialog`.
 */
package com.valtara.appmercado.ui.screens

import android.app.DatePickerDialog
import android.content.DialogInterface
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasAnyAncestor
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
import androidx.compose.ui.test.swipeRight
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.valtara.appmercado.ui.screens.ScreenTestData.Companion.at
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

@RunWith(AndroidJUnit4::class)
class MonthSessionsScreenTest {
    @get:Rule val compose = createComposeRule()
    private val data = ScreenTestData()
    private val vm = data.vm

    @After fun close() = data.close()

    /** March has two purchases, April and May one each; the screen opens on [month] as AppNavigation shows it. */
    private fun show(month: String) {
        // Only March has purchases with set totals, 10 and 20; BIG BOX's 20 is the amount checked
        // after moving back to March.
        data.session("ATACADAO", at(2024, Calendar.MARCH, 5), total = 10.0)
        data.session("BIG BOX", at(2024, Calendar.MARCH, 9), total = 20.0)
        data.session("CARREFOUR", at(2024, Calendar.APRIL, 2))
        data.session("DIA", at(2024, Calendar.MAY, 7))
        // The month is selected only once all four sessions are in the view model.
        waitFor { vm.allSessions.value.size == 4 }
        vm.selectMonth(month)
        compose.setContent {
            val selected by vm.selectedMonth.collectAsState()
            // `selected!!` holds because `selectMonth(month)` ran before composition. Back clears
            // the month, the same way the app leaves this screen.
            MonthSessionsScreen(vm, selected!!, onBack = { vm.selectMonth(null) }, onSessionClick = vm::loadSession)
        }
    }

    private fun waitFor(condition: () -> Boolean) = ScreenTestData.waitFor { compose.waitForIdle(); condition() }
    private fun shown(name: String) = compose.onAllNodes(hasText(name)).fetchSemanticsNodes().isNotEmpty()
    private fun cardButton(name: String, description: String) =
        compose.onNode(hasContentDescription(description) and hasAnyAncestor(hasText(name)))
    /**
     * Reads the stored sessions with this establishment name straight from the database.
     */
    private fun named(name: String) = data.sessions().filter { it.establishmentName == name }

    /**
     * The next arrow goes from April to May, a right swipe on a card goes back to April, and the
     * previous arrow goes on to March.
     */
    @Test fun aMonthIsListedAndTheOthersAreReachedByArrowAndSwipe() {
        show("04/2024")
        compose.onNodeWithText("Abril de 2024").assertExists()
        compose.onNodeWithText("CARREFOUR").assertExists()
        compose.onNodeWithContentDescription("Próximo mês").performClick()
        waitFor { vm.selectedMonth.value == "05/2024" }
        compose.onNodeWithText("Maio de 2024").assertExists()
        compose.onNodeWithText("DIA").performTouchInput { swipeRight() }
        waitFor { vm.selectedMonth.value == "04/2024" }
        compose.onNodeWithContentDescription("Mês anterior").performClick()
        waitFor { vm.selectedMonth.value == "03/2024" }
        compose.onNodeWithText("Março de 2024").assertExists()
        compose.onNodeWithText(data.money.format(20.0)).assertExists()
    }

    /**
     * Searching "big" in March hides ATACADAO and keeps BIG BOX.
     */
    @Test fun theMonthIsSearchedByMarket() {
        show("03/2024")
        compose.onNodeWithContentDescription("Buscar no mês").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("big")
        assertEquals(listOf(false, true), listOf(shown("ATACADAO"), shown("BIG BOX")))
    }

    @Test fun tappingAPurchaseOpensIt() {
        show("03/2024")
        compose.onNodeWithText("ATACADAO").performClick()
        assertEquals(named("ATACADAO").single().id, vm.currentSessionId.value)
    }

    /**
     * The first delete request is cancelled and the second is confirmed, so only ATACADAO goes and
     * three sessions remain.
     */
    @Test fun onePurchaseIsDeletedAfterItsCardAsks() {
        show("03/2024")
        cardButton("ATACADAO", "Excluir Compra").performClick()
        compose.onNodeWithText("Cancelar").performClick()
        cardButton("ATACADAO", "Excluir Compra").performClick()
        compose.onNodeWithText("Excluir").performClick()
        waitFor { named("ATACADAO").isEmpty() }
        assertEquals(3, data.sessions().size)
    }

    /**
     * Always picks a day in 2024 from the card's calendar icon and confirms it through the
     * dialog's positive button.
     */
    private fun changeDate(name: String, month: Int, day: Int) {
        cardButton(name, "Alterar Data").performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(2024, month, day)
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE)
    }

    /**
     * The toast shows the new date as dd/MM/yyyy, here 20/04/2024.
     */
    @Test fun aPurchasesDateIsChangedFromThePicker() {
        show("03/2024")
        changeDate("ATACADAO", Calendar.APRIL, 20)
        waitFor { named("ATACADAO").single().monthYear == "04/2024" }
        assertEquals("Data da compra alterada para 20/04/2024!", ShadowToast.getTextOfLatestToast())
    }

    /**
     * DIA moves from May to January, yet the screen stays on May even though May is now empty.
     */
    @Test fun aPurchaseMovedToAnEarlierMonthLeavesTheMonthShown() {
        show("05/2024")
        changeDate("DIA", Calendar.JANUARY, 10)
        waitFor { vm.allSessions.value.any { it.monthYear == "01/2024" } }
        // One more idle pass lets any month change that followed the move take effect before
        // `selectedMonth` is read.
        compose.waitForIdle()
        assertEquals("05/2024", vm.selectedMonth.value)
        compose.onNodeWithText("Maio de 2024").assertExists()
    }

    /**
     * A long press on ATACADAO selects it and the tap on BIG BOX joins the selection without
     * opening anything. Deleting both empties March.
     */
    @Test fun severalPurchasesAreDeletedAfterALongPress() {
        show("03/2024")
        compose.onNodeWithText("ATACADAO").performTouchInput { longClick() }
        compose.onNodeWithText("BIG BOX").performClick()
        compose.onNodeWithText("Excluir (2)").performClick()
        compose.onNodeWithText("Excluir").performClick()
        waitFor { data.sessions().size == 2 }
        assertEquals(null, vm.currentSessionId.value)
        compose.onNodeWithText("Nenhuma compra em 03/2024").assertExists()
    }

    /**
     * The add button names the shown month. "feira" is stored as "FEIRA" in 03/2024, and the new
     * purchase is opened.
     */
    @Test fun aPurchaseIsAddedInTheMonthShown() {
        show("03/2024")
        compose.onNodeWithText("Nova Compra em Março").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("feira")
        compose.onNodeWithText("Criar Compra").performClick()
        waitFor { vm.currentSessionId.value != null }
        val session = named("FEIRA").single()
        assertEquals("03/2024" to session.id, session.monthYear to vm.currentSessionId.value)
    }
}
