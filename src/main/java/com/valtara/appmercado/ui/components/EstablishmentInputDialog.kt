/*
 * Shows a name-entry dialog for starting or editing a shopping list, with an optional
 * purchase-date picker. The typed name is kept uppercase in pt-BR case rules, both while typing
 * and when confirmed. Up to three stored suggestions are filtered against the current text and
 * shown as chips that replace the text when tapped. The chosen timestamp is composable state
 * edited only by the platform DatePickerDialog. Confirm passes the trimmed name and timestamp to
 * the caller, while the second overload drops the timestamp for callers that only need the name.
 */
package com.valtara.appmercado.ui.components

import android.app.DatePickerDialog
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@Composable
fun EstablishmentInputDialog(
    title: String = "Nova Lista de Compras",
    initialName: String = "",
    initialTimestamp: Long = System.currentTimeMillis(),
    allowDateSelection: Boolean = false,
    confirmButtonText: String = "Iniciar Lista",
    suggestions: List<String> = emptyList(),
    onDismiss: () -> Unit,
    onConfirm: (name: String, timestamp: Long) -> Unit
) {
    // One fixed locale is used for every uppercase call below, so the case mapping does not change
    // with the device's default language.
    val locale = remember { Locale("pt", "BR") }
    // Keyed on initialName so the uppercase copy is recomputed only when the caller passes a
    // different name.
    val initialNameUpper = remember(initialName) { initialName.uppercase(locale) }
    // The cursor starts after the last character. The state is remembered without a key, so a
    // later change to initialName does not overwrite what the user has already typed.
    var textFieldValue by remember { 
        mutableStateOf(TextFieldValue(initialNameUpper, TextRange(initialNameUpper.length)))
    }
    // Starts from initialTimestamp and is changed only by the date picker. It is passed to
    // onConfirm even when allowDateSelection is false, in which case it stays at its initial
    // value.
    var selectedTimestamp by remember { mutableStateOf(initialTimestamp) }
    val focusRequester = remember { FocusRequester() }
    val context = LocalContext.current
    // Used only to render the chosen date as day/month/four-digit year under the picker label.
    val sdf = remember { SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")) }
    val palette = glassPalette()
    // Recomputed when either the text or the suggestion list changes. Both branches cap the result
    // at three chips, and an empty or all-space query shows the first three suggestions
    // unfiltered.
    val matchingSuggestions = remember(textFieldValue.text, suggestions) {
        val query = textFieldValue.text.trim()
        if (query.isEmpty()) {
            suggestions.take(3)
        } else {
            // The match is a case-insensitive substring test that leaves out an exact match. For
            // example, with suggestions "MERCADO A", "MERCADINHO" and "PADARIA", typing "merc"
            // keeps the first two, and typing "mercado a" keeps only "MERCADINHO".
            suggestions.filter { it.contains(query, ignoreCase = true) && !it.equals(query, ignoreCase = true) }.take(3)
        }
    }

    GlassDialog(
        onDismiss = onDismiss,
        icon = Icons.Default.Storefront,
        iconTint = palette.accentBlue,
        title = title
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = "Informe o nome do estabelecimento ou lista:",
                style = MaterialTheme.typography.bodyMedium,
                color = palette.textSecondary
            )

            // Each keystroke is uppercased before it is stored. Uppercasing can change the text
            // length, so a selection start beyond the new end is moved to the end to keep the
            // cursor inside the text.
            OutlinedTextField(
                value = textFieldValue,
                onValueChange = { 
                    val upper = it.text.uppercase(locale)
                    textFieldValue = it.copy(
                        text = upper,
                        selection = if (it.selection.start > upper.length) TextRange(upper.length) else it.selection
                    )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focusRequester),
                placeholder = { 
                    Text(
                        "Ex: SUPERMERCADO ABC", 
                        color = palette.textSecondary
                    ) 
                },
                trailingIcon = {
                    if (textFieldValue.text.isNotEmpty()) {
                        // Shown only while there is text. Clearing also resets the cursor to
                        // position zero, and this empties the filter query, so the first three
                        // suggestions return.
                        IconButton(
                            onClick = { 
                                textFieldValue = TextFieldValue("", TextRange.Zero)
                            }
                        ) {
                            Icon(
                                Icons.Default.Clear,
                                contentDescription = "Limpar",
                                tint = palette.textSecondary
                            )
                        }
                    }
                },
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Characters
                ),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = palette.textPrimary,
                    unfocusedTextColor = palette.textPrimary,
                    focusedContainerColor = palette.inputBg,
                    unfocusedContainerColor = palette.inputBg,
                    focusedBorderColor = palette.accentBlue,
                    unfocusedBorderColor = palette.specularStart.copy(alpha = 0.4f)
                ),
                shape = RoundedCornerShape(14.dp)
            )

            // Suggestion chips
            if (matchingSuggestions.isNotEmpty()) {
                // The heading and chip row are skipped entirely when no suggestion matches.
                Text(
                    text = "Sugestões frequentes:",
                    style = MaterialTheme.typography.labelSmall,
                    color = palette.textSecondary,
                    fontSize = 11.sp,
                    modifier = Modifier.padding(top = 2.dp)
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Each chip keeps the suggestion's original casing for display. Tapping it
                    // replaces the whole field with the uppercased suggestion and puts the cursor
                    // at the end. The weight with fill false lets chips shrink and ellipsize in a
                    // narrow row without stretching to equal widths.
                    matchingSuggestions.forEach { suggestion ->
                        Surface(
                            modifier = Modifier
                                .weight(1f, fill = false)
                                .clip(RoundedCornerShape(10.dp))
                                .clickable { 
                                    val upper = suggestion.uppercase(locale)
                                    textFieldValue = TextFieldValue(upper, TextRange(upper.length))
                                },
                            shape = RoundedCornerShape(10.dp),
                            color = palette.chipBg,
                            border = BorderStroke(1.dp, palette.specularStart.copy(alpha = 0.4f))
                        ) {
                            Text(
                                text = suggestion,
                                style = MaterialTheme.typography.labelMedium,
                                color = palette.textPrimary,
                                fontSize = 12.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
                            )
                        }
                    }
                }
            }

            // Purchase date picker
            if (allowDateSelection) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "Data da Compra:",
                    style = MaterialTheme.typography.labelSmall,
                    color = palette.textSecondary,
                    fontSize = 11.sp
                )
                // The picker opens on the date of the currently selected timestamp. Calendar
                // months are zero-based on both sides, so passing MONTH straight through is
                // consistent.
                GlassSurface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    onClick = {
                        val calendar = Calendar.getInstance().apply { timeInMillis = selectedTimestamp }
                        DatePickerDialog(
                            context,
                            { _, year, month, day ->
                                val newCalendar = Calendar.getInstance().apply {
                                    set(year, month, day)
                                    set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY))
                                    set(Calendar.MINUTE, calendar.get(Calendar.MINUTE))
                                }
                                // The new Calendar starts at the current moment, gets the picked
                                // year, month and day, and takes the hour and minute from the
                                // previously selected timestamp. Seconds and milliseconds
                                // therefore come from the moment of picking. Writing this state
                                // recomposes the date label below.
                                selectedTimestamp = newCalendar.timeInMillis
                            },
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH)
                        ).show()
                    },
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
                    elevation = 2.dp
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = "Toque para alterar", 
                                style = MaterialTheme.typography.labelSmall,
                                color = palette.textSecondary,
                                fontSize = 10.sp
                            )
                            // Reads selectedTimestamp, so the label updates right after a date is
                            // picked.
                            Text(
                                text = sdf.format(Date(selectedTimestamp)), 
                                style = MaterialTheme.typography.bodyMedium,
                                color = palette.accentBlue,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        Icon(
                            imageVector = Icons.Default.CalendarMonth, 
                            contentDescription = null, 
                            tint = palette.accentPurple,
                            modifier = Modifier.size(18.dp)
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Closing is delegated straight to the caller's onDismiss, the same callback
                // GlassDialog receives.
                TextButton(
                    onClick = onDismiss,
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Text("Fechar", color = palette.textSecondary)
                }
                Spacer(modifier = Modifier.width(8.dp))
                // The name is trimmed and uppercased again before confirming. A blank or all-space
                // name makes the button do nothing. The dialog does not hide itself on confirm, so
                // removing it is left to whatever code controls its display.
                GlassGradientButton(
                    text = confirmButtonText,
                    onClick = { 
                        val upperCleanName = textFieldValue.text.trim().uppercase(locale)
                        if (upperCleanName.isNotEmpty()) {
                            onConfirm(upperCleanName, selectedTimestamp) 
                        }
                    },
                    colors = listOf(MaterialTheme.colorScheme.primary, palette.accentBlue),
                    shape = RoundedCornerShape(12.dp),
                    height = 42.dp
                )
            }
        }

        // Auto-focus on dialog appear. It runs inside the dialog's own composition, where the
        // text field's focusRequester is already attached (outside, the dialog window may not
        // be composed yet and requestFocus throws).
        LaunchedEffect(Unit) {
            focusRequester.requestFocus()
        }
    }
}

/**
 * Overload without date selection; confirms with the name only.
 */
@Composable
fun EstablishmentInputDialog(
    title: String = "Nova Lista de Compras",
    initialName: String = "",
    confirmButtonText: String = "Iniciar Lista",
    suggestions: List<String> = emptyList(),
    onDismiss: () -> Unit,
    onConfirm: (name: String) -> Unit
) {
    // Delegates with date selection turned off and a fresh current timestamp. The two-argument
    // confirm callback discards the timestamp and forwards only the name. The overloads differ
    // only in onConfirm's parameter count, so a call chooses between them by the shape of the
    // lambda it passes.
    EstablishmentInputDialog(
        title = title,
        initialName = initialName,
        initialTimestamp = System.currentTimeMillis(),
        allowDateSelection = false,
        confirmButtonText = confirmButtonText,
        suggestions = suggestions,
        onDismiss = onDismiss,
        onConfirm = { name, _ -> onConfirm(name) }
    )
}
