/*
 * Checks the shared dialog and filter pill composables under Robolectric. It covers the
 * establishment dialog's confirm path with a date picked in the platform DatePickerDialog, its
 * refusal of a blank name, its dismiss path, and a pill's click reaching its callback.
 */
package com.valtara.appmercado.ui.components

import android.app.DatePickerDialog
import android.content.DialogInterface
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

@RunWith(AndroidJUnit4::class)
class GlassComponentsTest {
    @get:Rule val compose = createComposeRule()

    @Test fun dialogConfirmReturnsTypedNameAndChosenDate() {
        var result: Pair<String, Long>? = null
        compose.setContent {
            EstablishmentInputDialog(
                allowDateSelection = true,
                confirmButtonText = "Salvar",
                onDismiss = {},
                onConfirm = { name, timestamp -> result = name to timestamp }
            )
        }
        // Spaces and lower case are typed on purpose, so the assert below shows the name comes
        // back trimmed and upper-cased: "  padaria x " becomes "PADARIA X".
        compose.onNode(hasSetTextAction()).performTextInput("  padaria x ")
        compose.onNodeWithText("Toque para alterar").performClick()
        // The date row opens a platform dialog outside the Compose tree, so the test fetches it
        // through ShadowDialog and drives it directly. Calendar.MARCH is zero-based, and the row
        // then shows 15/03/2024.
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(2024, Calendar.MARCH, 15)
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE)
        compose.onNodeWithText("15/03/2024").assertExists()
        compose.onNodeWithText("Salvar").performClick()

        val (name, timestamp) = result!!
        assertEquals("PADARIA X", name)
        // The timestamp is read back in the default time zone, and only year, month and day are
        // compared, so any time of day it carries does not matter.
        val day = Calendar.getInstance().apply { timeInMillis = timestamp }
        val fields = listOf(Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH)
        assertEquals(listOf(2024, Calendar.MARCH, 15), fields.map(day::get))
    }

    @Test fun dialogRefusesBlankNameAndCancelReturnsNothing() {
        var confirmed: String? = null
        var dismissed = false
        compose.setContent {
            EstablishmentInputDialog(
                initialName = "mercado",
                onDismiss = { dismissed = true },
                onConfirm = { confirmed = it }
            )
        }
        // With a whitespace-only name, confirming must not call onConfirm, and closing afterwards
        // must call only onDismiss.
        compose.onNode(hasSetTextAction()).performTextReplacement("   ")
        compose.onNodeWithText("Iniciar Lista").performClick()
        assertNull(confirmed)
        compose.onNodeWithText("Fechar").performClick()
        assertTrue(dismissed)
        assertNull(confirmed)
    }

    @Test fun filterPillClickReachesCallback() {
        var clicks = 0
        compose.setContent { GlassFilterPill(label = "Todas", selected = false, onClick = { clicks++ }) }
        compose.onNodeWithText("Todas").performClick()
        assertEquals(1, clicks)
    }
}
