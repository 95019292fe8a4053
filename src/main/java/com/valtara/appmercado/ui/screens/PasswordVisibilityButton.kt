/*
 * Draws an icon button that flips the shared password-visibility flag on each click. The icon and
 * its accessibility label offer the opposite action: while the password is visible it shows
 * VisibilityOff with "Ocultar", otherwise Visibility with "Mostrar".
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.valtara.appmercado.ui.components.GlassPalette

internal class PasswordVisibilityButton(
    private val isPasswordVisible: MutableState<Boolean>,
    private val palette: GlassPalette
) {
    @Composable
    operator fun invoke() {
        // The flag is read during composition, so Compose redraws the icon whenever a click flips
        // it.
        IconButton(onClick = { isPasswordVisible.value = !isPasswordVisible.value }) {
            Icon(
                imageVector = if (isPasswordVisible.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                contentDescription = if (isPasswordVisible.value) "Ocultar" else "Mostrar",
                tint = palette.textSecondary
            )
        }
    }
}
