/*
 * Builds the app's Material 3 light and dark color schemes from the package's color constants and
 * wraps content in MaterialTheme with one of them, picked by a dark flag.
 */
package com.valtara.appmercado.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Color roles not named here keep the defaults of lightColorScheme.
 */
private val LightColors = lightColorScheme(
    primary = BluePrimary,
    onPrimary = Color.White,
    primaryContainer = BluePrimaryContainer,
    secondary = GreenSecondary,
    onSecondary = Color.White,
    secondaryContainer = GreenSecondaryContainer,
    background = BackgroundLight,
    surface = SurfaceLight,
    surfaceVariant = SurfaceVariantLight
)

/**
 * onSecondary is black here but white in the light scheme; unnamed roles keep the defaults of
 * darkColorScheme.
 */
private val DarkColors = darkColorScheme(
    primary = BluePrimaryDark,
    onPrimary = Color.White,
    primaryContainer = BluePrimaryContainerDark,
    secondary = GreenSecondaryDark,
    onSecondary = Color.Black,
    secondaryContainer = GreenSecondaryContainerDark,
    background = BackgroundDark,
    surface = SurfaceDark,
    surfaceVariant = SurfaceVariantDark
)

@Composable
fun AppMercadoTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    // Only the color scheme is set, so typography and shapes stay the MaterialTheme defaults;
    // darkTheme follows the system setting unless the caller passes it.
    MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors, content = content)
}
